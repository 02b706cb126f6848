package com.beldario.appid552.binder_module;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.b.a.ae;
import com.b.a.ah;
import com.b.a.ai;
import com.b.a.ak;
import com.b.a.l;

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
        ae client = new ae();
        String language = Locale.getDefault().getLanguage();

        ah request = new ai()
                .a("http://mt.relations.example/appsRelations/api/getList/module/35561/v/1/?lang=" + language)
                .a();

        client.a(15L, TimeUnit.SECONDS);
        client.a(request).a(new l() {
            @Override
            public void a(ah failedRequest, IOException e) {

            }

            @Override
            public void a(ak response) throws IOException {
                String content = response.h().f();

                String filePath = getFilesDir().getAbsolutePath() + "/relations.json";
                try {
                    FileUtils.writeStringToFile(new File(filePath), content);
                } catch (IOException e) {
                    Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
