package com.beldario.appid552.binder_module;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.beldario.appid552.HostHelper;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BinderServiceTest {

    /**
     * J21: started as the start screen starts it, the service fetches the other cities from the
     * relations server and keeps them in files/relations.json for BindHelper.
     */
    @Test
    public void startWritesTheRelationsListFetchedFromTheServer() throws Exception {
        HostHelper.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BinderService.class);
        Robolectric.buildService(BinderService.class, intent).create().startCommand(0, 1);

        File file = new File(context.getFilesDir(), "relations.json");
        for (int i = 0; i < 100 && !file.exists(); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        JSONArray relations = new JSONArray(FileUtils.readFileToString(file));
        assertEquals(5, relations.length());
        assertEquals("Mobotown", relations.getJSONObject(0).getString("name"));
        assertEquals("553", relations.getJSONObject(1).getString("id"));
    }
}
