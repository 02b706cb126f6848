/*
 * Downloads the relations list once. Each handled intent checks for relations.json in the files
 * directory. Only if the file is missing does it request the list for the device language and
 * write the response body to that file. The call is queued on OkHttp's own thread, so
 * onHandleIntent returns before the download ends.
 */
package com.beldario.appid552.binder_module;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Request.Builder;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Callback;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //fetch relations only when there is no relations file yet
        if(!hasRelationsFile())
            fetchRelations();
    }

    private boolean hasRelationsFile() {
        String filePath = getFilesDir().getAbsolutePath() + "/relations.json";
        final File file = new File(filePath);

        return file.exists();
    }

    private void fetchRelations() {
        OkHttpClient client = new OkHttpClient();
        // The two-letter language code, such as "en", goes in the lang parameter, so the list is
        // fetched in the device language.
        String language = Locale.getDefault().getLanguage();

        Request request = new Builder()
                .url("http://mt.relations.example/appsRelations/api/getList/module/35561/v/1/?lang=" + language)
                .build();

        // Only the connect timeout is set; reads and writes use the client defaults.
        client.setConnectTimeout(15L, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {
            // A network failure is dropped silently; since no file is written, a later start
            // requests the list again.
            @Override
            public void onFailure(Request failedRequest, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // an error answer is not the list: nothing is saved, so the next start fetches it again
                if (!response.isSuccessful()) {
                    response.body().close();
                    return;
                }
                String content = response.body().string();

                String filePath = getFilesDir().getAbsolutePath() + "/relations.json";
                try {
                    FileUtils.writeStringToFile(new File(filePath), content);
                } catch (IOException e) {
                    // this is OkHttp's thread, which has no message loop for a toast
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
