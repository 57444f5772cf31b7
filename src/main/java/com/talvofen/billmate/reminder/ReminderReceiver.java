/*
 * Runs two alarm-driven loops and shows the notifications they raise. At boot it restores the
 * daily reminder from saved preferences and starts push polling; each reminder alarm shows the
 * fixed reminder and schedules the next one, and each push alarm polls the server on a background
 * thread and schedules the next poll 15 minutes later. Reminder settings and the list of seen push
 * ids share one SharedPreferences file. showNotification serves both paths, and whether its action
 * URL is null, empty or set decides what a click opens and whether the notification replaces the
 * previous one.
 */
package com.talvofen.billmate.reminder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.talvofen.billmate.MainActivity;
import com.talvofen.billmate.R;
import com.talvofen.billmate.SecureCredentialStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "bill_reminder_channel";
    public static final String CHANNEL_NAME = "西西记账 · 每日记账提醒";
    public static final String PREFS_NAME = "bill_mate_reminder_prefs";
    public static final String KEY_ENABLED = "reminder_enabled";
    public static final String KEY_HOUR = "reminder_hour";
    public static final String KEY_MINUTE = "reminder_minute";
    public static final String ACTION_ALARM_TRIGGER = "com.talvofen.billmate.reminder.ALARM_TRIGGER";
    public static final String ACTION_CHECK_PUSH = "com.talvofen.billmate.reminder.CHECK_PUSH";
    /**
     * Stored as one comma-joined string of ids.
     */
    public static final String PREF_KEY_POPPED_PUSH = "seen_native_push_ids";
    /**
     * Distinct request codes keep the reminder and push-sync PendingIntents apart; reusing a code
     * with FLAG_UPDATE_CURRENT makes rescheduling replace the pending alarm instead of adding a
     * second one.
     */
    public static final int REQUEST_CODE_ALARM = 10086;
    public static final int REQUEST_CODE_CONTENT = 10087;
    public static final int REQUEST_CODE_PUSH_SYNC = 10088;
    /**
     * Used as both the notification id and the request code for the reminder.
     */
    public static final int NOTIFICATION_ID = 88888;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
            // A reminder that was never configured defaults to 21:00.
            int hour = prefs.getInt(KEY_HOUR, 21);
            int minute = prefs.getInt(KEY_MINUTE, 0);
            if (enabled) {
                // scheduleDailyReminder also writes the values back to preferences.
                scheduleDailyReminder(context, hour, minute, true);
            }
            schedulePushSync(context, 10000L); // 延迟 10 秒同步
        } else if (ACTION_ALARM_TRIGGER.equals(action)) {
            showNotification(context, "西西记账 · 今日记账提醒 🔔", "今天有支出或收入吗？花 10 秒顺手记一笔，离财务自由更近一步！");
            // 重新安排下一次提醒
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Here a missing flag counts as enabled, unlike in the boot branch.
            boolean enabled = prefs.getBoolean(KEY_ENABLED, true);
            int hour = prefs.getInt(KEY_HOUR, 21);
            int minute = prefs.getInt(KEY_MINUTE, 0);
            if (enabled) {
                // Alarms set here are one-shot, so each firing must schedule the next.
                scheduleDailyReminder(context, hour, minute, true);
            }
        } else if (ACTION_CHECK_PUSH.equals(action)) {
            // 拉取云端推送
            checkAndDispatchRemotePush(context, goAsync());
            // 保持之后每隔 15 分钟继续巡查
            schedulePushSync(context, 900000L); // 15 * 60 * 1000
        }
    }

    /**
     * 安排一次推送同步检测
     */
    public static void schedulePushSync(Context context, long delayMillis) {
        if (context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_CHECK_PUSH);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_PUSH_SYNC, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delay is floored at 5 seconds; a delay of 0 fires at now plus 5000 ms.
        long triggerTime = System.currentTimeMillis() + Math.max(5000L, delayMillis);

        try {
            // This alarm is not exact, so the system may defer it, for example while the device is
            // idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception ignored) {}
    }

    /**
     * 静默同步云端最新推送公告
     */
    public static void checkAndDispatchRemotePush(Context context, PendingResult pending) {
        if (context == null) return;
        // onReceive runs on the main thread, where network access is not allowed. The broadcast
        // is held open (goAsync) until the thread ends, so the process is not killed mid-poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://push.example/api/notifications/active?limit=5");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setRequestProperty("User-Agent", "BillMate-Native/2.0");

                    // 携带后台凭据
                    String bgToken = SecureCredentialStore.get(context).background();
                    // The Authorization header is sent only when a non-blank background token
                    // exists.
                    if (bgToken != null && !bgToken.trim().isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + bgToken.trim());
                    }

                    // Any status other than 200 is skipped without notice; the finally block still
                    // closes the connection and releases the broadcast.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, which does not change how the JSON is
                        // parsed.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();

                        // A body that is not a JSON array throws and is swallowed by the catch
                        // below.
                        JSONArray array = new JSONArray(sb.toString());
                        if (array.length() > 0) {
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            String seenRaw = prefs.getString(PREF_KEY_POPPED_PUSH, "");
                            // An empty stored string splits to a single "" entry, which never
                            // matches because empty ids are skipped.
                            Set<String> seenSet = new HashSet<>(Arrays.asList(seenRaw.split(",")));

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String id = obj.optString("id", "");

                                // 去重检查：如果本地没有该 ID，则触发本地高优系统通知
                                if (!id.isEmpty() && !seenSet.contains(id)) {
                                    String title = obj.optString("title", "西西记账通知");
                                    String body = obj.optString("content", "");
                                    String actionUrl = obj.optString("action_url", "");

                                    // The notification is shown before the id is recorded as seen.
                                    showNotification(context, title, body, actionUrl);

                                    seenSet.add(id);

                                    // 写入本地缓存防重
                                    StringBuilder sb2 = new StringBuilder();
                                    int count = 0;
                                    // The check runs before the increment passes 0 through 100, so
                                    // at most 101 ids are written; which ones are kept follows
                                    // HashSet iteration order.
                                    for (String s : seenSet) {
                                        if (count++ > 100) break; // 限制缓存条目数量
                                        if (sb2.length() > 0) sb2.append(",");
                                        sb2.append(s);
                                    }
                                    // apply writes in the background; the in-memory set is already
                                    // updated.
                                    prefs.edit().putString(PREF_KEY_POPPED_PUSH, sb2.toString()).apply();
                                    break; // 每次只弹出一条新通知
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
                    // finish sits in finally, so the broadcast is released on success, on error
                    // and on a non-200 reply alike.
                    if (pending != null) pending.finish();
                }
            }
        }).start();
    }

    /**
     * 安排每日精确提醒闹钟
     */
    public static void scheduleDailyReminder(Context context, int hour, int minute, boolean enabled) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Settings are saved before the AlarmManager lookup, so they persist even when no alarm
        // can be set.
        prefs.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_HOUR, hour)
                .putInt(KEY_MINUTE, minute)
                .apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_ALARM_TRIGGER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancelling matches on the same request code and action, so it removes the alarm
        // scheduled below.
        if (!enabled) {
            alarmManager.cancel(pendingIntent);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // At 21:30 with a 21:00 setting, today's 21:00 has passed and the alarm moves to 21:00
        // tomorrow; a time equal to now also rolls over.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long triggerTime = calendar.getTimeInMillis();

        try {
            try {
                // The exact call can throw SecurityException when exact alarms are not permitted;
                // the fallback then sets an inexact alarm for the same time.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } catch (SecurityException e) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 本地显示通知
     */
    public static void showNotification(Context context, String title, String content) {
        showNotification(context, title, content, null);
    }

    public static void showNotification(Context context, String title, String content, String actionUrl) {
        if (context == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // Creating an existing channel again is allowed; the platform keeps the user's choices for
        // that channel.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("用于消息推送与每日记账提醒，确保重要通知不遗漏");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);

        // The launcher action and category make the click reopen the app's main entry.
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // 通知点击跳转逻辑
        if (actionUrl != null && !actionUrl.trim().isEmpty()) {
            // A parse failure leaves the intent without data, but the raw string is still added as
            // an extra.
            try {
                // 将跳转地址作为 Intent Data 传给 MainActivity
                activityIntent.setData(Uri.parse(actionUrl.trim()));
            } catch (Exception ignored) {}
            // 同时将原始跳转字符串作为参数传给 Activity
            activityIntent.putExtra("action_url", actionUrl.trim());
        } else if (actionUrl == null) {
            // 默认的“开始记账”通知行为，自动带上 keypad modal 参数
            activityIntent.putExtra("action", "quick_record");
            // A null URL marks the daily reminder, which opens the quick keypad.
            activityIntent.putExtra("modal", "keypad");
        } else {
            // An empty but non-null URL just opens the app.
            activityIntent.putExtra("action", "open_app");
        }
        // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive the intent instead of
        // stacking a new copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A notice (any non-null URL, empty included) gets a time-derived request code, so each
        // keeps its own notification and PendingIntent; a time ending in 12345 gives 12345. A null
        // URL (the reminder) reuses NOTIFICATION_ID, so each reminder replaces the previous one.
        int requestCode = actionUrl != null ? (int) (System.currentTimeMillis() % 100000) : NOTIFICATION_ID;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Falls back to the launcher icon when the application info reports no icon.
        int smallIcon = R.mipmap.ic_launcher;
        try {
            if (context.getApplicationInfo().icon != 0) {
                smallIcon = context.getApplicationInfo().icon;
            }
        } catch (Exception ignored) {}

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The notification id equals the request code, so notifications sharing a code replace
        // each other.
        notificationManager.notify(requestCode, builder.build());
    }
}
