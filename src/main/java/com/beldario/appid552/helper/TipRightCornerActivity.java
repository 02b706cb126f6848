/*
 * Shows one of three route tips chosen by the "tip_key" intent extra. Pressing the button stores 1
 * under the preference key for that tip, so callers can tell it has been seen, and then closes the
 * screen. The constants are shared between the text lookup and the click handler.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid552.R;

public class TipRightCornerActivity extends Activity {
    public static final int GENERATE_NEW_ROUTE = 0;
    public static final int ADD_POINT_FROM_FAVORITE = 1;
    public static final int SHOW_LINES_BTW_POINTS = 2;
    MyPreferencesManager myPreferencesManager;

    /**
     * Maps each of the three constants to its string resource; any other key gives an empty
     * string.
     */
    private String getTipText(int tip) {
        String text = "";
        switch (tip) {
            case GENERATE_NEW_ROUTE:
                text = getString(R.string.generate_new_route);
                break;
            case ADD_POINT_FROM_FAVORITE:
                text = getString(R.string.add_point_from_favorite);
                break;
            case SHOW_LINES_BTW_POINTS:
                text = getString(R.string.show_route_between_points);
                break;
        }
        return text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_right_coner);
        // A missing extra gives -1, which matches no constant, so the text is empty and nothing is
        // saved.
        final int tip_key = getIntent().getIntExtra("tip_key", -1);

        TextView tip_right_coner_text = (TextView) findViewById(R.id.tip_right_coner_text);
        tip_right_coner_text.setText(getTipText(tip_key));


        myPreferencesManager = new MyPreferencesManager(this);
        Button ok = (Button)findViewById(R.id.tip_right_coner_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tip has its own preference key, and at most one of these checks can match
                // one key.
                if (tip_key == GENERATE_NEW_ROUTE)
                    myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
                if (tip_key == ADD_POINT_FROM_FAVORITE)
                    myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
                if (tip_key == SHOW_LINES_BTW_POINTS)
                    myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
                finish();
            }
        });
    }
}
