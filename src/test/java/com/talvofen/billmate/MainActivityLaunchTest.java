package com.talvofen.billmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void deepLinkOpensKeypadOnceThroughTheBridge() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("billmate://open?action=quick_record&type=EXPENSE&category=餐饮"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        WebView webView = webView(controller.get());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("app:open_keypad") && script.contains("餐饮") && script.contains("EXPENSE"));

        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        assertEquals("{\"version\":1,\"type\":\"app:open_keypad\",\"detail\":{\"type\":\"EXPENSE\",\"category\":\"餐饮\"}}",
                bridge.consumePendingAppEvent());
        assertNull(bridge.consumePendingAppEvent());
    }

    @Test
    public void viewOutsideTheFourTabsDispatchesNothing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("billmate://open?view=settings&action_url=/x"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    /** The page's WebView, as the Capacitor stand-in shows it. */
    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
