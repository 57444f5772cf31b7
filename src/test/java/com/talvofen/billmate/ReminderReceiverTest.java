/*
 * Checks the daily reminder and push-poll paths built on ReminderReceiver. The page schedules or
 * cancels the reminder through the bridge, the receiver shows the keypad reminder and sets the
 * next one, boot restores the alarms, and a push poll fetches notices from LocalAppServer with the
 * token the page stored. Alarms are read back from ShadowAlarmManager and sorted by the action of
 * the intent each one fires. Reminder settings live in the ReminderReceiver preferences, and the
 * credential store singleton is reset before each test so a token from one test never reaches
 * another.
 */
package com.talvofen.billmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.talvofen.billmate.keystore.AndroidKeyStoreStandIn;
import com.talvofen.billmate.reminder.ReminderReceiver;
import com.talvofen.billmate.server.LocalAppServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private Application context;

    @Before
    public void freshCredentials() throws Exception {
        AndroidKeyStoreStandIn.install();
        // SecureCredentialStore keeps a static instance; clearing it through reflection makes the
        // next use create a new store.
        Field instance = SecureCredentialStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pageSchedulesTheDailyReminderThroughTheBridge() {
        MainActivity.AndroidBridge bridge = bridge();
        // Times are cut to the start of the minute because the reminder fires on a minute
        // boundary, so trigger times compare exactly.
        Calendar soon = minute();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        // An hour ahead is still to come, so the alarm is set for that time without moving it to
        // the next day.
        bridge.scheduleDailyReminder(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), true);
        assertEquals(soon.getTimeInMillis(), alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).get(0).triggerAtTime);

        // This minute has begun, so the next reminder is tomorrow's; it replaces the one before.
        Calendar passed = minute();
        // For example, at 14:05:30 the time 14:05:00 has already passed, so the trigger becomes
        // 14:05:00 tomorrow.
        bridge.scheduleDailyReminder(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), true);
        passed.add(Calendar.DAY_OF_YEAR, 1);
        List<ScheduledAlarm> reminders = alarms(ReminderReceiver.ACTION_ALARM_TRIGGER);
        // Two calls leave one reminder alarm, so the later call replaced the earlier one.
        assertEquals(1, reminders.size());
        assertEquals(passed.getTimeInMillis(), reminders.get(0).triggerAtTime);
        // RTC_WAKEUP means the alarm fires by wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, reminders.get(0).type);

        bridge.scheduleDailyReminder(8, 30, false);
        // Disabling cancels the pending alarm but still saves the chosen time.
        assertTrue(alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).isEmpty());
        SharedPreferences prefs = prefs();
        // The defaults true and 0 differ from the expected values, so these checks pass only if
        // the disabled flag, 8 and 30 were actually written.
        assertFalse(prefs.getBoolean(ReminderReceiver.KEY_ENABLED, true));
        assertEquals(8, prefs.getInt(ReminderReceiver.KEY_HOUR, 0));
        assertEquals(30, prefs.getInt(ReminderReceiver.KEY_MINUTE, 0));
    }

    @Test
    public void alarmShowsTheKeypadReminderAndSetsTheNextOneOnlyWhileEnabled() {
        Calendar passed = minute();
        prefs().edit().putBoolean(ReminderReceiver.KEY_ENABLED, true)
                .putInt(ReminderReceiver.KEY_HOUR, passed.get(Calendar.HOUR_OF_DAY))
                .putInt(ReminderReceiver.KEY_MINUTE, passed.get(Calendar.MINUTE)).commit();
        // Called directly, with the same action a fired reminder alarm delivers.
        new ReminderReceiver().onReceive(context, new Intent(ReminderReceiver.ACTION_ALARM_TRIGGER));

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals(ReminderReceiver.CHANNEL_ID, shown.get(0).getChannelId());
        // A tap opens MainActivity with action quick_record and modal keypad, the extras the
        // activity turns into opening the keypad.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("quick_record", tap.getStringExtra("action"));
        assertEquals("keypad", tap.getStringExtra("modal"));
        passed.add(Calendar.DAY_OF_YEAR, 1);
        // Handling the alarm sets the next one for the same minute tomorrow.
        assertEquals(passed.getTimeInMillis(), alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).get(0).triggerAtTime);

        // That alarm, fired through the manifest's receiver once the reminder is off, sets no next one.
        prefs().edit().putBoolean(ReminderReceiver.KEY_ENABLED, false).commit();
        // Shown notifications are cleared so the count below comes only from the fired alarm.
        context.getSystemService(NotificationManager.class).cancelAll();
        // fireAlarm sends the alarm's pending intent to the receiver declared in the manifest;
        // idling runs its onReceive.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The notice is still shown while the reminder is disabled; only the rescheduling depends
        // on the flag.
        assertEquals(1, notifications().size());
        assertTrue(alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).isEmpty());
    }

    @Test
    public void bootSetsTheReminderOnlyWhenEnabledAndAlwaysThePushSync() throws Exception {
        // requestedPermissions is read from the manifest, which must declare boot delivery, exact
        // alarms and posting notifications.
        List<String> permissions = Arrays.asList(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(permissions.containsAll(Arrays.asList(Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.SCHEDULE_EXACT_ALARM, Manifest.permission.POST_NOTIFICATIONS)));

        // Through the manifest's receiver, as the system delivers boot completion.
        long before = System.currentTimeMillis();
        // Preferences start empty, so the reminder is not enabled and only the push sync is set.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).isEmpty());
        long sync = alarms(ReminderReceiver.ACTION_CHECK_PUSH).get(0).triggerAtTime;
        // The sync is set 10 s after boot, bounded by the time before sending and the time after
        // delivery.
        assertTrue(sync >= before + 10000L && sync <= System.currentTimeMillis() + 10000L);

        prefs().edit().putBoolean(ReminderReceiver.KEY_ENABLED, true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The enabled reminder is now set, and the push sync is still a single alarm, so the
        // second boot replaced it rather than adding another.
        assertEquals(1, alarms(ReminderReceiver.ACTION_ALARM_TRIGGER).size());
        assertEquals(1, alarms(ReminderReceiver.ACTION_CHECK_PUSH).size());
    }

    @Test
    public void pushPollShowsOneUnseenNoticeWithTheStoredBearerToken() throws Exception {
        // try-with-resources closes the server when the test ends, even when an assertion fails.
        try (LocalAppServer server = LocalAppServer.https(443)) {
            server.acceptToken("bg-1");
            server.putNotice(new JSONObject().put("id", "n1").put("title", "T1").put("content", "C1")
                    .put("action_url", "billmate://open?view=chart"));
            server.putNotice(new JSONObject().put("id", "n2").put("title", "T2").put("content", "C2")
                    .put("action_url", "billmate://open?view=asset"));
            // The padded token is trimmed when stored, as the header below reads Bearer bg-1.
            bridge().syncAuthToken(" bg-1 ");

            long before = System.currentTimeMillis();
            poll();
            assertEquals("Bearer bg-1", server.lastAuthorization());
            List<Notification> shown = notifications();
            // Of two unseen notices only one is shown: each poll shows the first unseen notice,
            // here n1.
            assertEquals(1, shown.size());
            assertEquals("T1", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(Uri.parse("billmate://open?view=chart"), tap.getData());
            // The tap intent carries the notice's action_url both as its data URI and as an extra.
            assertEquals("billmate://open?view=chart", tap.getStringExtra("action_url"));
            long next = alarms(ReminderReceiver.ACTION_CHECK_PUSH).get(0).triggerAtTime;
            // After a successful poll, the next one is set 15 minutes (900000 ms) later.
            assertTrue(next >= before + 900000L && next <= System.currentTimeMillis() + 900000L);

            // A token the server refuses: its 401 shows nothing.
            bridge().syncAuthToken("stale");
            poll();
            assertEquals("Bearer stale", server.lastAuthorization());
            // The refused poll shows nothing and leaves n2 unseen, as the next step proves.
            assertEquals(1, notifications().size());

            // n1 was seen, so the next poll shows n2.
            bridge().syncAuthToken("bg-1");
            poll();
            shown = notifications();
            // Both notices are now shown, one for each successful poll.
            assertEquals(2, shown.size());
            assertTrue(shown.stream().anyMatch(n -> "T2".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        }
    }

    /** A push poll as its alarm delivers it; waits for the poll's network thread to end. */
    private void poll() throws Exception {
        // A snapshot of live threads, so that threads started by onReceive can be told apart from
        // older ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new ReminderReceiver().onReceive(context, new Intent(ReminderReceiver.ACTION_CHECK_PUSH));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed Java threads are named Thread-N; each new one is joined for up to 15 s,
            // after which the test continues and the assertions decide the result.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(15000);
        }
        // Idling afterwards runs anything the network thread posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity.AndroidBridge bridge() {
        // Each call builds a fresh activity; the token survives between calls through the
        // credential store, not through the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return MainActivityLaunchTest.bridge(activity);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(ReminderReceiver.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent they will fire.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
        }
        return found;
    }

    /** Now, down to the start of the minute. */
    private static Calendar minute() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
