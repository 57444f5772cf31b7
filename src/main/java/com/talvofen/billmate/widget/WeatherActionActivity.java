/*
 * Screenless relay between the widget tap and the app that then opens.
 */
package com.talvofen.billmate.widget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the flagship's weather tap: opens what WidgetDataHelper finds at tap time (a weather
 * app, or MainActivity as the fallback) and closes without showing a screen.
 */
public class WeatherActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from building or starting the intent is swallowed. finish still runs, so
        // the tap never leaves this activity open.
        try {
            startActivity(WidgetDataHelper.getSystemWeatherIntent(this));
        } catch (Exception ignored) {
        }
        finish();
    }
}
