/*
 * Shows one text tip chosen by the "tip_key" intent extra, with a button that closes it. Pressing
 * the button on the contact-page tip records in preferences that it was seen.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid552.R;

public class TipLeftRightActivity extends Activity {
    public static final int CONTACT_PAGE = 0;

    MyPreferencesManager myPreferencesManager;

    /**
     * 0 gives the contact-page text and 1 the map text; any other key gives an empty string.
     */
    private String getTipText(int tip) {
        String text = "";
        switch (tip) {
            case CONTACT_PAGE:
                text = getString(R.string.tip_contact_page);
                break;
            case 1:
                text = getString(R.string.tip_map);
                break;
        }
        return text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_left_right);
        // Without the extra the key is -1, so the text is empty and the button saves nothing.
        final int tip_key = getIntent().getIntExtra("tip_key", -1);

        TextView tip_left_right_text = (TextView) findViewById(R.id.tip_left_right_text);
        tip_left_right_text.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);
        Button ok = (Button)findViewById(R.id.tip_left_right_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the contact-page tip sets a flag; the map tip just closes.
                if (tip_key == CONTACT_PAGE)
                    myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
                finish();
            }
        });
    }
}
