/*
 * Wraps SQLiteOpenHelper around one table name, so each subclass is a constructor that fixes the
 * file, version, table and an optional CREATE statement. The constructor opens the database for
 * writing straight away and runs createSql, so user tables exist before any select, while city
 * tables pass null and rely on the file already holding them. Every data method goes through
 * getWritableDatabase and works on tableName only.
 */
package com.beldario.appid552.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * One table of a SQLite file in the databases folder. The user database's tables (createSql given)
 * are created when missing; the city database's tables come with its file. Rows are returned as
 * 0..n-1, every value read as a string.
 */
public class DbManager extends SQLiteOpenHelper {
    static final String USER_DB = "user_db.sqlite";
    static final int CITY_DB_VERSION = 1;

    String tableName;
    String createSql;
    /**
     * Kept so getVersion can report it; SQLiteOpenHelper is given the same number.
     */
    int version;

    DbManager(Context context, String fileName, int version, String tableName, String createSql) {
        super(context, fileName, null, version);
        this.version = version;
        this.tableName = tableName;
        this.createSql = createSql;
        // Opening here also makes the databases folder.
        createTableIfNotExists();
    }

    /**
     * Empty: user tables come from createSql in the constructor, and city tables come with the
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty: a version change neither drops nor alters tables, and CREATE TABLE IF NOT EXISTS
     * leaves an existing table's columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createTableIfNotExists() {
        SQLiteDatabase db = getWritableDatabase();
        // City tables pass null. The statement runs on every construction, so it must be harmless
        // when the table already exists.
        if (createSql != null) {
            db.execSQL(createSql);
        }
    }

    /**
     * The constructor has already created a user table.
     */
    public boolean isTableExists() {
        return isTableExistsWithoutCreating();
    }

    /**
     * Checks sqlite_master for tableName; since city tables are never created here, this shows
     * whether the file holds one.
     */
    public boolean isTableExistsWithoutCreating() {
        Cursor cursor = getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public int getVersion() {
        return version;
    }

    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String where, String[] args) {
        return select(columns, where, args, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String where, String[] args, String orderBy) {
        return select(columns, where, args, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String where, String[] args,
                                                       String groupBy, String having, String orderBy, String limit) {
        // Rows are keyed 0, 1, 2 in cursor order, so rows.get(i) walks the results like a list; no
        // match gives an empty SparseArray.
        SparseArray<HashMap<String, String>> rows = new SparseArray<HashMap<String, String>>();
        Cursor cursor = getWritableDatabase().query(tableName, columns, where, args, groupBy, having, orderBy, limit);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // REAL values go through getDouble, so 55.75 comes back as "55.75" in Java's
                // double format; every other type goes through getString, which gives null for
                // NULL.
                row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                        ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));
            }
            rows.put(rows.size(), row);
        }
        cursor.close();
        return rows;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(ContentValues values) {
        return getWritableDatabase().insert(tableName, null, values);
    }

    public int update(ContentValues values, String where, String[] args) {
        return getWritableDatabase().update(tableName, values, where, args);
    }

    public int delete(String where, String[] args) {
        return getWritableDatabase().delete(tableName, where, args);
    }

    /**
     * Null where and args remove every row of the table.
     */
    public int delete() {
        return delete(null, null);
    }

    /**
     * These four pass through to the same writable connection, so a caller brackets work with
     * beginTransaction, setTransactionSuccessful and endTransaction, in that order.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return getWritableDatabase().inTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    /**
     * After close, the next getWritableDatabase call reopens the file.
     */
    public void closeDatabase() {
        close();
    }
}
