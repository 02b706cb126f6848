/*
 * Shows the search or map tab tip chosen by the "tip_key" intent extra. Pressing the button
 * records that the tip was seen under that tab's preference key and closes the screen.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid552.R;

public class TipTabActivity extends Activity {
    /**
     * The numbering starts at 1, so a key of 0 matches no tip, just like the -1 default.
     */
    public static final int SEARCH = 1;
    public static final int MAP = 2;

    MyPreferencesManager myPreferencesManager;

    /**
     * SEARCH and MAP map to their string resources; any other key gives an empty string.
     */
    private String getTipText(int tip) {
        String text = "";
        switch (tip) {
            case SEARCH:
                text = getString(R.string.tip_search);
                break;
            case MAP:
                text = getString(R.string.tip_map);
                break;
        }
        return text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_three_tab);
        final int tip_key = getIntent().getIntExtra("tip_key", -1);

        TextView tip_three_tab_text = (TextView) findViewById(R.id.tip_three_tab_text);
        tip_three_tab_text.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);
        Button ok = (Button)findViewById(R.id.tip_three_tab_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference flag is set only for a known tab key; the screen closes in every
                // case.
                if (tip_key == MAP)
                    myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
                if (tip_key == SEARCH)
                    myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
                finish();
            }
        });
    }
}
