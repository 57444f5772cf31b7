/*
 * Drives MainActivity under Robolectric and checks what the page sees. Each test launches the
 * activity or re-delivers intents, presses back or sends broadcasts, then reads the last
 * JavaScript run on the WebView and the event queued on the AndroidBridge interface. The three
 * static helpers are also used by the other test classes to reach the same WebView and bridge.
 * Pending events can be consumed only once, so tests drain the queue after each step to keep later
 * checks independent.
 */
package com.talvofen.billmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.talvofen.billmate.automation.CapturedEventStore;
import com.talvofen.billmate.reminder.ReminderReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    /** The page's WebView, as the Capacitor stand-in shows it. */
    public static WebView webView(MainActivity activity) {
        // Assumes the WebView is the first child of the content frame; if the activity adds a view
        // ahead of it, this cast fails in every test that uses these helpers.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static MainActivity.AndroidBridge bridge(MainActivity activity) {
        // Looks the bridge up by the name it was registered under, so renaming that interface
        // breaks every bridge-based test.
        return (MainActivity.AndroidBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    public static String lastScript(MainActivity activity) {
        // Only the most recent script is kept; earlier evaluations in the same step are not
        // visible, so assertions check what was dispatched last.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    @Test
    public void deepLinkOpensKeypadOnceThroughTheBridge() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("billmate://open?action=quick_record&type=EXPENSE&category=餐饮"));
        // Only create() runs, so the deep link must be handled during onCreate, before start or
        // resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        String script = lastScript(activity);
        assertTrue(script, script.contains("app:open_keypad") && script.contains("餐饮") && script.contains("EXPENSE"));

        // The same event is also queued for the page to pull, wrapped with version 1:
        // action=quick_record becomes the type app:open_keypad, and the detail keeps only type and
        // category.
        assertEquals("{\"version\":1,\"type\":\"app:open_keypad\",\"detail\":{\"type\":\"EXPENSE\",\"category\":\"餐饮\"}}",
                bridge(activity).consumePendingAppEvent());
        // Consuming clears the slot, so a second call returns null and the page opens the keypad
        // only once.
        assertNull(bridge(activity).consumePendingAppEvent());
    }

    @Test
    public void launchPreparesTheShellAndSchedulesPushSync() {
        // before and after bracket setup() so the alarm's trigger time can be bounded without
        // knowing the exact call time.
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long after = System.currentTimeMillis();
        MainActivity activity = controller.get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(MainActivity.REMINDER_CHANNEL_ID).getImportance());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertNotNull(bridge(activity));
        // On a plain launch with no deep link, the last script asks the page to replay automation
        // events.
        assertEquals("window.dispatchEvent(new CustomEvent('automation:replay'));", lastScript(activity));

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm sync = alarms.peekNextScheduledAlarm();
        assertEquals(ReminderReceiver.ACTION_CHECK_PUSH, shadowOf(sync.operation).getSavedIntent().getAction());
        // The push sync is first set 5 s after launch: if setup ran between t=1000 and t=1002 ms,
        // the trigger must lie between 6000 and 6002.
        assertTrue(sync.getTriggerAtMs() >= before + 5000 && sync.getTriggerAtMs() <= after + 5000);
        before = System.currentTimeMillis();
        controller.pause().stop();
        long stopped = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Stopping reschedules the sync 10 s after the stop.
        assertTrue(stopped >= before + 10000 && stopped <= System.currentTimeMillis() + 10000);
        // Only one alarm remains, so the stop's scheduling replaced the launch alarm instead of
        // adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /** Branches in order: budget, keypad, punch, template, view, action_url; extras before the URI's parameters. */
    @Test
    public void intentsDispatchTheirBranchInOrder() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Each row holds a URI, an action extra or null, the expected event type, and the expected
        // detail as text or null. Row 1 shows budget wins over keypad. Row 2 shows the
        // template_record extra wins over action=punch in the URI. In row 4 the plus signs decode
        // to spaces and are trimmed to chart. Row 5 shows an unmatched URI is passed whole as
        // action_url.
        String[][] cases = {
                {"billmate://open?modal=keypad&action=open_budget", null, "app:open_budget", null},
                {"billmate://open?action=punch", "template_record", "app:quick_template", "{\"template_id\":\"t1\",\"name\":\"早餐\"}"},
                {"billmate://widget/punch?action=punch", null, "app:quick_punch", null},
                {"billmate://widget/tab?view=+chart+", null, "app:switch_tab", "chart"},
                {"billmate://pay/result?id=7", null, "app:action_url", "billmate://pay/result?id=7"},
        };
        for (String[] c : cases) {
            Intent intent = view(c[0]);
            if (c[1] != null) intent.putExtra("action", c[1]).putExtra("template_id", "t1").putExtra("name", "早餐");
            controller.newIntent(intent);
            // newIntent must store the new intent on the activity, because later reads of
            // getIntent rely on it.
            assertSame(intent, activity.getIntent());
            assertTrue(lastScript(activity).contains(c[2]));
            JSONObject event = new JSONObject(bridge(activity).consumePendingAppEvent());
            assertEquals(c[2], event.getString("type"));
            // get(...).toString() turns an object detail into its JSON text and leaves a string
            // detail unchanged, so one column covers both kinds.
            assertEquals(c[3], event.has("detail") ? event.get("detail").toString() : null);
        }
        // An action_url extra alone, with no URI, still dispatches; the spaces around it are
        // trimmed from the detail.
        controller.newIntent(new Intent().putExtra("action_url", " https://a.example/n "));
        assertEquals("https://a.example/n", new JSONObject(bridge(activity).consumePendingAppEvent()).get("detail"));
        // A widget link without an action, and a view outside the four tabs, dispatch nothing.
        String before = lastScript(activity);
        controller.newIntent(view("billmate://widget/open"));
        controller.newIntent(view("billmate://open?view=settings&action=none"));
        // assertSame on the string itself proves that no script was evaluated at all, not just
        // that an equal one was.
        assertSame(before, lastScript(activity));
        // The queue was drained at the end of the loop, so null here means neither intent queued
        // anything.
        assertNull(bridge(activity).consumePendingAppEvent());
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void backPressGoesToThePageOrExitsOnTheSecondPressWithinTwoSeconds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the page can go back, a press is handed to the page's __handleNativeBack and the
        // activity stays open.
        bridge(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(lastScript(activity).contains("__handleNativeBack"));
        assertFalse(activity.isFinishing());

        bridge(activity).setCanGoBack(false);
        // At the root, the first press only warns with a toast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出西西记账", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2050); // the code reads the wall clock
        // More than two seconds have passed, so the window has lapsed and this press counts as a
        // new first press, showing a second toast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Pressed again within two seconds of that toast, the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void automationCandidateIsRereadFromTheStoreAndReplayIsAsked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject event = new JSONObject().put("source_package", "com.tencent.mm").put("source_event_id", "e1")
                .put("amount", "12.50").put("merchant", "星巴克");
        // capture returns true for a new event; the activity later looks it up by source_package
        // and source_event_id.
        assertTrue(CapturedEventStore.get(activity).capture(event));

        // The broadcast carries only those two keys, so amount and merchant in the script prove
        // the activity read the full event back from the store.
        Intent candidate = new Intent("com.talvofen.billmate.AUTOMATION_CANDIDATE").setPackage(activity.getPackageName())
                .putExtra("source_package", "com.tencent.mm").putExtra("source_event_id", "e1");
        RuntimeEnvironment.getApplication().sendBroadcast(candidate);
        // Idling the main looper delivers the broadcast to the activity's receiver before the
        // script is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('automation:candidate',{detail:{")
                && script.contains("\"merchant\":\"星巴克\"") && script.contains("\"amount\":\"12.50\""));

        // The replay script is checked only after queued main-thread work has run.
        bridge(activity).notifyAppReady();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('automation:replay'));", lastScript(activity));
        candidate.putExtra("source_event_id", "unknown");
        RuntimeEnvironment.getApplication().sendBroadcast(candidate);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An id the store does not hold dispatches nothing, so the last script is still the
        // replay.
        assertEquals("window.dispatchEvent(new CustomEvent('automation:replay'));", lastScript(activity));
    }
}
