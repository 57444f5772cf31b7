/*
 * Launches MainActivity under Robolectric, with a plain main intent or, when the link system
 * property is set, a VIEW intent for that link. It prints the script the page last received after
 * create and again after resume. It then idles the main looper so that posted and delayed work
 * runs before the latest toast and the bridge's pending app event are printed.
 */
package com.talvofen.billmate;

import android.content.Intent;
import android.net.Uri;

import com.talvofen.billmate.keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric (README): launches the real MainActivity, with the billmate://
 * link given as -Dlink=..., and prints what the page receives and any toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Installed before the activity is built, so it is already in place when create() runs
        // MainActivity's setup.
        AndroidKeyStoreStandIn.install();
        String link = System.getProperty("link", "");
        // An empty property, the default, gives ACTION_MAIN with no data; any other value is
        // parsed as the VIEW intent's data URI.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        print("launch", activity);
        controller.start().resume().visible();
        print("resume", activity);
        // Runs main-looper tasks that fall due within the next 3 seconds of shadow time, so
        // delayed work has run before the printouts.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        System.out.println("[pending app event] " + MainActivityLaunchTest.bridge(activity).consumePendingAppEvent());
    }

    private static void print(String step, MainActivity activity) {
        System.out.println("[" + step + "] page receives: " + MainActivityLaunchTest.lastScript(activity));
    }
}
