/*
 * Hosts the Capacitor web front end and gives it native device features through a JavaScript
 * interface named AndroidBridge. Native code reaches the page through triggerJsEvent, which
 * evaluates window.dispatchEvent scripts in the WebView. The page calls native code through the
 * @JavascriptInterface methods of the inner class, which usually move to the UI thread before
 * touching views or starting activities. Launch intents and deep links become app:* events, and
 * the latest one is also kept in pendingAppEventJson so a page that starts listening late can pull
 * it. Volatile flags are shared between the bridge thread and the main thread: isWebReady holds
 * the splash screen and webCanGoBack decides where the back key goes.
 */
package com.talvofen.billmate;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.talvofen.billmate.automation.AutomationDiagnostics;
import com.talvofen.billmate.automation.BillMateAccessibilityService;
import com.talvofen.billmate.automation.BillMateNotificationListenerService;
import com.talvofen.billmate.automation.CapturedEventStore;
import com.talvofen.billmate.reminder.ReminderReceiver;
import com.talvofen.billmate.widget.WidgetDataHelper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Capacitor's BridgeActivity, whose protected bridge field supplies the WebView. Code here
 * checks bridge and getWebView for null before use, because neither exists before super.onCreate
 * has built them.
 */
public class MainActivity extends BridgeActivity {

    // isWebReady 控制开屏画面的保持，webCanGoBack 决定返回键是否交给前端处理
    private volatile boolean isWebReady = false;
    /**
     * Written by setCanGoBack on the JavaScript bridge thread and read by handleNativeBackPress on
     * the main thread, which is why it is volatile.
     */
    private volatile boolean webCanGoBack = false;
    /**
     * Wall-clock time of the last back press that showed the exit toast. It starts at 0, so the
     * first press can never fall inside the 2000 ms window and always shows the toast first.
     */
    private long lastBackPressTime = 0;
    /**
     * Stops registerAutomationReceiver from registering twice, since it runs from both onCreate
     * and onResume. It is touched only on the main thread and is reset in onDestroy after
     * unregistering.
     */
    private boolean automationReceiverRegistered = false;
    /**
     * Holds the JSON of the latest launch event from handleIntent until the page pulls it through
     * consumePendingAppEvent. Each new intent that produces an event overwrites it, so only the
     * most recent unconsumed event is kept.
     */
    private volatile String pendingAppEventJson = null;
    /**
     * createNotificationChannel registers the reminder channel under this id, with the name below
     * as its user-visible label.
     */
    public static final String REMINDER_CHANNEL_ID = "bill_reminder_channel";
    public static final String REMINDER_CHANNEL_NAME = "西西记账 · 每日记账提醒";
    /**
     * onActivityResult matches REQUEST_CODE_SPEECH_INPUT and onRequestPermissionsResult matches
     * REQUEST_CODE_RECORD_AUDIO. Results that carry other codes pass through without any page
     * event.
     */
    public static final int REQUEST_CODE_SPEECH_INPUT = 10091;
    public static final int REQUEST_CODE_RECORD_AUDIO = 10092;
    /**
     * Set just before the recognizer activity starts. onActivityResult subtracts it from the
     * current time to measure how long the recognizer was open, and that decides the fastCancel
     * flag.
     */
    private long speechInputStartTime = 0;

    /**
     * Forwards a captured candidate from the notification listener to the page. The broadcast
     * carries only the source package and event id. The full event is loaded from
     * CapturedEventStore, and nothing is dispatched if the store has no match.
     */
    private final BroadcastReceiver automationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The registered filter already limits deliveries to ACTION_CANDIDATE. This check also
            // drops a null intent before any extras are read.
            if (intent == null || !BillMateNotificationListenerService.ACTION_CANDIDATE.equals(intent.getAction())) return;
            try {
                String packageName = intent.getStringExtra(BillMateNotificationListenerService.EXTRA_SOURCE_PACKAGE);
                String eventId = intent.getStringExtra(BillMateNotificationListenerService.EXTRA_SOURCE_EVENT_ID);
                // The package and event id together form the lookup key. If either extra is
                // missing, the store receives null and the usual result is no event.
                JSONObject event = CapturedEventStore.get(MainActivity.this).getCapturedEvent(packageName, eventId);
                if (event == null) return;
                // The JSONObject's toString is spliced in directly as the detail object literal.
                // For example, a stored event {"a":1} becomes window.dispatchEvent(new
                // CustomEvent('automation:candidate',{detail:{"a":1}})). Any exception is
                // swallowed, so a bad event is simply dropped.
                triggerJsEvent("window.dispatchEvent(new CustomEvent('automation:candidate',{detail:"
                        + event + "}));");
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Order matters here. The splash screen must be installed before super.onCreate, and the setup
     * steps after it need the bridge and WebView that BridgeActivity.onCreate creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Core SplashScreen：保持开屏画面直至前端就绪
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The condition is polled while frames are drawn. The splash stays until isWebReady
        // becomes true, either from notifyAppReady on the bridge thread or from the 2500 ms
        // fallback posted below.
        splashScreen.setKeepOnScreenCondition(() -> !isWebReady);
        // When the splash exits, its view fades to zero alpha over 220 ms and is removed only when
        // the animation ends, so there is no hard cut.
        splashScreen.setOnExitAnimationListener(splashScreenViewProvider -> {
            View splashView = splashScreenViewProvider.getView();
            splashView.animate()
                    .alpha(0f)
                    .setDuration(220)
                    .withEndAction(splashScreenViewProvider::remove)
                    .start();
        });

        // 安全回退：2.5 秒后无论前端是否就绪，都强制放行开屏画面
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> isWebReady = true, 2500);

        super.onCreate(savedInstanceState);
        // A white window background matches the white WebView background set in
        // setupJavascriptBridge. Throwable is caught so a failure here cannot abort startup.
        try { getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.WHITE)); } catch (Throwable ignored) {}
        setupImmersiveStatusBar();
        createNotificationChannel();
        setupJavascriptBridge();
        registerAutomationReceiver();
        setupBackPressHandler();
        // handleIntent runs after the bridge exists, so the launch event can be both stored for
        // consumePendingAppEvent and dispatched to the WebView, even when the page is not
        // listening yet.
        handleIntent(getIntent());
        // 启动后 5 秒调度一次推送同步
        ReminderReceiver.schedulePushSync(this, 5000); 
    }

    @Override
    public void onStop() {
        super.onStop();
        // 应用离开前台时，10 秒后调度一次推送同步
        ReminderReceiver.schedulePushSync(this, 10000); 
    }

    /**
     * Runs on every onCreate. Creating a channel again with an existing id is allowed by the
     * platform and only updates its name and description, so the user's own changes to importance,
     * sound or vibration are kept.
     */
    private void createNotificationChannel() {
        // Android 8.0 (API 26) 以上必须显式注册渠道才能发送通知
        NotificationChannel channel = new NotificationChannel(
                REMINDER_CHANNEL_ID,
                REMINDER_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("用于每日定时提醒记账，确保账目清晰不遗漏");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each resume attaches a fresh bridge object, retries receiver registration (a no-op when
     * already registered) and asks the page to replay automation data.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupJavascriptBridge();
        registerAutomationReceiver();
        requestAutomationReplay();
        try {
            Set<String> enabled = NotificationManagerCompat.getEnabledListenerPackages(this);
            // Rebinds only when the user has granted notification access to this package but
            // AutomationDiagnostics says the listener is not connected. Any failure in this check
            // is ignored.
            if (enabled.contains(getPackageName()) && !AutomationDiagnostics.notificationConnected()) {
                BillMateNotificationListenerService.requestReconnect(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unregisters before super.onDestroy and clears the flag, so a later
     * registerAutomationReceiver call on this object would register again instead of returning
     * early.
     */
    @Override
    public void onDestroy() {
        if (automationReceiverRegistered) {
            try { unregisterReceiver(automationReceiver); } catch (Exception ignored) {}
            automationReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only this app and the
     * system can deliver to it. Older versions use the plain overload. If registration throws, the
     * flag stays false and the next onResume tries again.
     */
    private void registerAutomationReceiver() {
        if (automationReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(BillMateNotificationListenerService.ACTION_CANDIDATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(automationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(automationReceiver, filter);
            }
            automationReceiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * setIntent replaces the stored intent, so later getIntent calls return this launch rather
     * than the one that first created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // 应用已在运行时再次被拉起，解析新 Intent 携带的跳转参数
        handleIntent(intent);
    }

    /**
     * Lets web content draw under a transparent status bar. LAYOUT_FULLSCREEN lays the content out
     * behind the bar and LAYOUT_STABLE keeps the insets steady. The page can read the bar height
     * through getStatusBarHeightDp to offset its content.
     */
    private void setupImmersiveStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Changes only the LIGHT_STATUS_BAR bit and keeps the layout flags from
     * setupImmersiveStatusBar. True means dark icons for a light page. The work is posted to the
     * UI thread because the bridge calls this from its own thread.
     */
    public void updateStatusBarStyle(boolean isDarkIcon) {
        runOnUiThread(() -> {
            View decorView = getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();
            if (isDarkIcon) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(systemUiVisibility);
        });
    }

    /**
     * Returns the status bar height in dp, trying window insets first, then the system dimen
     * resource, then fixed defaults. Example: 96 px at density 2.75 gives 34.9, which rounds to 35
     * dp; when checkIsHarmonyOS is true that is below 46, so 48 is returned instead.
     */
    public int getStatusBarHeightDp() {
        int statusBarHeight = 0;

        // 第一优先级：API 30+ (Android 11+) 通过 WindowInsets 获取状态栏真实高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // getRootWindowInsets returns null until the decor view is attached. The height
                // then stays 0 and the resource lookup below is used.
                android.view.WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    android.graphics.Insets insets = windowInsets.getInsets(android.view.WindowInsets.Type.statusBars());
                    if (insets != null && insets.top > 0) {
                        statusBarHeight = insets.top;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // 第二优先级：从系统资源 status_bar_height 读取
        if (statusBarHeight <= 0) {
            // getIdentifier returns 0 when no resource has that name, which skips the lookup and
            // leaves the height at 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        // 按屏幕像素密度换算为 DP
        float density = getResources().getDisplayMetrics().density;
        // Prevents dividing by a zero or negative density. In that case the pixel value is used as
        // if it were already in dp.
        if (density <= 0) density = 1.0f;
        int heightDp = Math.round(statusBarHeight / density);

        // 未取到有效高度时使用默认值
        if (heightDp <= 0) {
            // 华为/鸿蒙设备取 48dp，其余设备取 38dp
            return checkIsHarmonyOS() ? 48 : 38;
        }

        // 华为/鸿蒙设备上高度小于 46dp 时统一按 48dp 处理
        if (checkIsHarmonyOS() && heightDp < 46) {
            return 48;
        }

        return heightDp;
    }

    /**
     * 判定是否运行于华为/荣耀鸿蒙环境
     */
    public boolean checkIsHarmonyOS() {
        try {
            Class<?> clss = Class.forName("com.huawei.system.BuildEx");
            java.lang.reflect.Method getOsBrand = clss.getMethod("getOsBrand");
            Object osBrand = getOsBrand.invoke(clss);
            if (osBrand != null && "Harmony".equalsIgnoreCase(osBrand.toString())) {
                return true;
            }
        } catch (Throwable ignored) {}

        try {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
            String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
            return manufacturer.contains("huawei") || manufacturer.contains("honor") || brand.contains("huawei") || brand.contains("honor");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Registers a new AndroidBridge under the JavaScript name AndroidBridge and makes the WebView
     * white. It returns early if the bridge or WebView does not exist yet or registration throws,
     * and in that case it does not touch force dark either.
     */
    private void setupJavascriptBridge() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            bridge.getWebView().addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
            bridge.getWebView().setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            return;
        }
        // From API 29, force dark is turned off so the system does not recolour the page on a
        // dark-themed device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bridge.getWebView().getSettings().setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Does not call super, so the default back handling never runs from this entry point. Both
     * this override and the dispatcher callback end in handleNativeBackPress.
     */
    @Override
    public void onBackPressed() {
        handleNativeBackPress();
    }

    /**
     * Turns a launch intent into at most one app:* event. String extras are read first; for each
     * value that is still null, the data Uri's query parameter with the same name fills it in.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        
        // 提取以操作目标为驱动的快捷指令(如快速记一笔、直接跳转预算)
        String action = intent.getStringExtra("action");
        String modal = intent.getStringExtra("modal"); 
        String view = intent.getStringExtra("view"); 
        String type = intent.getStringExtra("type"); 
        String category = intent.getStringExtra("category"); 
        String templateId = intent.getStringExtra("template_id");
        String templateName = intent.getStringExtra("name");
        String actionUrl = intent.getStringExtra("action_url");

        // Extra 中缺失的参数从 Uri 查询参数中补齐
        Uri data = intent.getData();
        if (data != null) {
            if (action == null) action = data.getQueryParameter("action");
            if (modal == null) modal = data.getQueryParameter("modal");
            if (view == null) view = data.getQueryParameter("view");
            if (type == null) type = data.getQueryParameter("type");
            if (category == null) category = data.getQueryParameter("category");
            if (templateId == null) templateId = data.getQueryParameter("template_id");
            if (templateName == null) templateName = data.getQueryParameter("name");
            // A billmate-scheme Uri with any authority other than widget is kept whole as
            // actionUrl. Widget Uris only contribute their query parameters.
            boolean isWidgetUri = "widget".equalsIgnoreCase(data.getAuthority());
            if (actionUrl == null && !isWidgetUri && "billmate".equalsIgnoreCase(data.getScheme())) {
                actionUrl = data.toString();
            }
        }

        // The weather refresh does not stop the checks below. An intent can both refresh weather
        // and produce an event if its other fields match a branch.
        if ("refresh_weather".equals(action)) WidgetDataHelper.refreshWeatherAsync(this);
        try {
            NativeAppEvent appEvent = null;
            // Branches are checked in order and the first match wins: budget, keypad, punch,
            // template, tab switch, then action URL. Example: action quick_record with type
            // expense gives app:open_keypad with payload {"type":"expense"}. A missing category is
            // left out instead of being sent as null.
            if ("budget".equals(modal) || "open_budget".equals(action)) {
                appEvent = new NativeAppEvent("app:open_budget", null);
            } else if ("keypad".equals(modal) || "quick_record".equals(action)) {
                JSONObject payload = new JSONObject();
                if (type != null) payload.put("type", type);
                if (category != null) payload.put("category", category);
                appEvent = new NativeAppEvent("app:open_keypad", payload);
            } else if ("punch".equals(action)) {
                appEvent = new NativeAppEvent("app:quick_punch", null);
            } else if ("template_record".equals(action)) {
                JSONObject payload = new JSONObject();
                if (templateId != null) payload.put("template_id", templateId);
                if (templateName != null) payload.put("name", templateName);
                appEvent = new NativeAppEvent("app:quick_template", payload);
            } else if (view != null && !view.trim().isEmpty()) {
                String safeView = view.trim();
                if ("detail".equals(safeView) || "chart".equals(safeView) || "asset".equals(safeView) || "mine".equals(safeView)) {
                    appEvent = new NativeAppEvent("app:switch_tab", safeView);
                }
            } else if (actionUrl != null && !actionUrl.trim().isEmpty()) {
                appEvent = new NativeAppEvent("app:action_url", actionUrl.trim());
            }

            // The event is stored before it is dispatched. A page that is not listening yet can
            // still pull it, and a page that is listening may see the same event through both
            // paths.
            if (appEvent != null) {
                pendingAppEventJson = appEvent.json();
                triggerJsEvent(appEvent.javascript());
            }
        } catch (JSONException ignored) {}
    }

    // 向所有已放置的桌面小组件发送刷新广播
    public void broadcastWidgetsRefresh() {
        // Posted to the UI thread because updateWidgetData and notifyWidgetsRefresh call it from
        // the bridge thread.
        runOnUiThread(() -> {
            try {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
                // Providers are looked up by class name. A listed name that cannot be loaded is
                // skipped by the inner catch, and the remaining providers are still processed.
                String[] widgetClassNames = {
                        "com.talvofen.billmate.widget.FlagshipDashboardWidgetProvider",
                        "com.talvofen.billmate.widget.QuickFourWidgetProvider",
                        "com.talvofen.billmate.widget.MonthSummaryWidgetProvider",
                        "com.talvofen.billmate.widget.TodayCardWidgetProvider",
                        "com.talvofen.billmate.widget.RankingBoardWidgetProvider",
                        "com.talvofen.billmate.widget.QuickActionsWidgetProvider",
                        "com.talvofen.billmate.widget.QuickTemplatesWidgetProvider",
                        "com.talvofen.billmate.widget.QuickRecordWidgetProvider",
                        "com.talvofen.billmate.widget.PunchWidgetProvider",
                        "com.talvofen.billmate.widget.BudgetBarWidgetProvider"
                };

                for (String className : widgetClassNames) {
                    try {
                        Class<?> widgetClass = Class.forName(className);
                        // Only providers with at least one placed instance get an
                        // ACTION_APPWIDGET_UPDATE broadcast, and it carries exactly those instance
                        // ids.
                        int[] ids = widgetManager.getAppWidgetIds(new android.content.ComponentName(this, widgetClass));
                        if (ids != null && ids.length > 0) {
                            Intent updateIntent = new Intent(this, widgetClass);
                            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                            sendBroadcast(updateIntent);
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * The callback is enabled from the start and bound to this activity's lifecycle, so it
     * receives back presses while the activity is at least started.
     */
    private void setupBackPressHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleNativeBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void handleNativeBackPress() {
        // When the page has said it can go back, the press is handed over entirely. The
        // double-press exit timer is neither checked nor reset.
        if (webCanGoBack) {
            // 交给前端处理返回 (例如关闭底部的 BottomSheet、模态框或子页面)
            if (bridge != null && bridge.getWebView() != null) {
                // The guard makes the call do nothing on a page that has not defined
                // window.__handleNativeBack. No result is read back.
                bridge.getWebView().evaluateJavascript("if(window.__handleNativeBack){window.__handleNativeBack();}", null);
            }
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: presses at 10000 and 11500 ms are 1500 ms apart, so the second one finishes
            // the activity. If the second came at 12500 ms instead, it would only show the toast
            // again and start a new window.
            if (currentTime - lastBackPressTime < 2000) {
                // 2 秒内连续按两次返回键则结束页面
                finish();
            } else {
                lastBackPressTime = currentTime;
                Toast.makeText(this, "再按一次退出西西记账", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looks for server_base_url first inside the widget JSON blob, then as a top-level preference
     * key, and finally uses a built-in default. A value is used only if it is non-blank and starts
     * with http. One trailing slash is removed, so a value ending in /api/ comes back ending in
     * /api and callers can append paths that start with a slash. Malformed JSON goes to the
     * default.
     */
    private String getServerBaseUrl() {
        try {
            SharedPreferences prefs = getSharedPreferences(WidgetDataHelper.PREF_NAME, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(WidgetDataHelper.KEY_DATA_JSON, "{}");
            JSONObject json = new JSONObject(jsonStr);
            String url = json.optString("server_base_url", "");
            if (url != null && !url.trim().isEmpty() && url.startsWith("http")) {
                if (url.endsWith("/")) {
                    return url.substring(0, url.length() - 1);
                }
                return url.trim();
            }

            String legacyUrl = prefs.getString("server_base_url", "");
            if (legacyUrl != null && !legacyUrl.trim().isEmpty() && legacyUrl.startsWith("http")) {
                if (legacyUrl.endsWith("/")) {
                    return legacyUrl.substring(0, legacyUrl.length() - 1);
                }
                return legacyUrl.trim();
            }
        } catch (Exception ignored) {}
        return "https://server.example";
    }

    /**
     * Normalizes a page-supplied URL before it is opened or downloaded. Null or blank input gives
     * the default package path under the server base. A leading slash is treated as a path on the
     * base.
     */
    private String sanitizeDownloadUrl(String urlStr) {
        String base = getServerBaseUrl();
        if (urlStr == null || urlStr.trim().isEmpty()) {
            return base + "/download/Bill-Mate.apk";
        }
        String out = urlStr.trim();

        // 1. 处理相对路径
        if (out.startsWith("/")) {
            out = base + out;
        } 
        // 2. 将 localhost 地址替换为服务器地址
        else if (out.contains("://localhost")) {
            // The regex replaces the scheme, the localhost host and an optional port such as :8080
            // together with the base, and keeps the path that follows.
            out = out.replaceAll("https?://localhost(:\\d+)?", base);
        }

        // 3. 对 URL 中的非 ASCII 字符进行编码
        try {
            // The URL is rebuilt through the multi-argument java.net.URI constructor, and
            // toASCIIString percent-encodes any non-ASCII characters as UTF-8. If parsing fails,
            // the string from the earlier steps is returned as it is.
            java.net.URL url = new java.net.URL(out);
            java.net.URI uri = new java.net.URI(
                    url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef()
            );
            out = uri.toASCIIString();
        } catch (Exception ignored) {}

        return out;
    }

    /**
     * Normalizes the URL on the calling thread, then starts an ACTION_VIEW activity on the UI
     * thread. A failure shows a toast with the exception message.
     */
    public void openExternalBrowser(String urlStr) {
        final String finalUrl = sanitizeDownloadUrl(urlStr);
        runOnUiThread(() -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(this, "调起外部浏览器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Queues the package with DownloadManager into this app's external files Downloads directory
     * and starts the install flow when that download completes. If building or queueing the
     * request throws, the normalized URL is opened in a browser instead.
     */
    public void startApkDownload(String urlStr) {
        final String finalUrl = sanitizeDownloadUrl(urlStr);
        runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(finalUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                
                request.setTitle("西西记账 新版安装包");
                request.setDescription("正在高速下载更新包...");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                
                // getExternalFilesDir can return null when external storage is unavailable. The
                // cleanup is then skipped and destFile below is built relative to a null parent.
                File baseDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                
                // 清理目录中所有以 .apk 结尾的旧文件
                if (baseDir != null && baseDir.exists()) {
                    // Every older .apk in the directory is deleted before queueing, so only the
                    // new package is left there. A file that cannot be deleted is skipped.
                    File[] oldFiles = baseDir.listFiles((dir, name) -> name.endsWith(".apk"));
                    if (oldFiles != null) {
                        for (File oldFile : oldFiles) {
                            try {
                                oldFile.delete();
                            } catch (Exception ignored) {}
                        }
                    }
                }

                // 文件名带上时间戳，避免与旧文件重名，下载完成后可直接定位该文件
                long timestamp = System.currentTimeMillis();
                String fileName = "西西记账_v2.0.34_" + timestamp + ".apk";
                final File destFile = new File(baseDir, fileName);
                
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
                request.setMimeType("application/vnd.android.package-archive");
                
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    // downloadId identifies this request. ACTION_DOWNLOAD_COMPLETE is broadcast
                    // for every download, so the receiver compares ids and ignores the rest.
                    long downloadId = dm.enqueue(request);
                    Toast.makeText(this, "正在开始高速下载最新安装包...", Toast.LENGTH_SHORT).show();
                    
                    BroadcastReceiver onCompleteReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            if (id == downloadId) {
                                File fileToInstall = destFile;
                                try {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    Cursor cursor = dm.query(query);
                                    if (cursor != null) {
                                        try {
                                            if (cursor.moveToFirst()) {
                                                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                                if (uriIndex != -1) {
                                                    String uriPath = cursor.getString(uriIndex);
                                                    if (uriPath != null && uriPath.startsWith("file://")) {
                                                        fileToInstall = new File(Uri.parse(uriPath).getPath());
                                                    }
                                                }
                                            }
                                        } finally {
                                            cursor.close();
                                        }
                                    }
                                } catch (Exception ignored) {}

                                // The completion broadcast also arrives for failed downloads.
                                // installApkFile returns quietly when the chosen file does not
                                // exist. The receiver then unregisters itself from the application
                                // context it was registered on.
                                installApkFile((fileToInstall != null && fileToInstall.exists()) ? fileToInstall : destFile);
                                try {
                                    getApplicationContext().unregisterReceiver(this);
                                } catch (Exception ignored) {}
                            }
                        }
                    };
                    
                    // On the application context, so the install still runs if this activity is
                    // destroyed first; the receiver unregisters itself after its download.
                    getApplicationContext().registerReceiver(onCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            } catch (Exception e) {
                // The browser fallback gets the already normalized URL. A failure to start the
                // browser is ignored silently.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Three checks in order: the file must exist, its signatures must match this app's, and the
     * app must be allowed to request installs. Only then is the package handed to the system
     * installer through a FileProvider content Uri with read permission granted.
     */
    public void installApkFile(File file) {
        try {
            if (!file.exists()) return;

            if (!isSignedAsThisApp(file)) {
                Toast.makeText(this, "安装包校验未通过，已取消安装", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Without the unknown-sources grant, the user is sent to that settings page and has to
            // start the install again afterwards. Nothing resumes it automatically.
            if (!getPackageManager().canRequestPackageInstalls()) {
                // 尚未授予安装未知来源权限，跳转设置授权页面并提示引导
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                startActivity(intent);
                Toast.makeText(this, "请先开启「允许来自此来源的应用」权限后，返回再次点击安装升级", Toast.LENGTH_LONG).show();
                return;
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority is the package name plus .fileprovider and must match a declared
            // FileProvider. A file outside that provider's configured paths makes getUriForFile
            // throw, which lands in the catch and its toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(this, "调起安装器失败，请在下载目录中手动点击安装", Toast.LENGTH_LONG).show();
        }
    }

    // 安装包必须与当前应用同包名且签名一致
    private boolean isSignedAsThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the archive's package name and signatures without installing it. A null result
            // means the file could not be parsed as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || archiveSigs.length == 0 || installedSigs == null || installedSigs.length == 0) return false;
            // Signatures are compared as sets, so order is ignored but every signer must appear on
            // both sides. Example: archive {A} against installed {A, B} fails. Any exception
            // counts as a mismatch.
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without RECORD_AUDIO it only requests the permission and returns. onRequestPermissionsResult
     * calls this method again on a grant, so the recognizer starts once the dialog is accepted.
     */
    public void startNativeSpeechInputInternal() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
            return;
        }

        speechInputStartTime = System.currentTimeMillis();

        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for free-form zh-CN recognition with a prompt shown by the recognizer. The text
            // comes back in onActivityResult under REQUEST_CODE_SPEECH_INPUT.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出记账或财务分析指令（例如：分析9月份的消费）...");

            // resolveActivity checks that some installed activity handles the recognize intent.
            // When none does, the user gets a toast and the page gets native:speechError with
            // error no_speech_service.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT);
            } else {
                Toast.makeText(this, "系统未安装或未启用语音识别引擎，可直接使用输入法键盘自带的语音输入键", Toast.LENGTH_LONG).show();
                triggerJsEvent("window.dispatchEvent(new CustomEvent('native:speechError', { detail: { error: 'no_speech_service' } }));");
            }
        } catch (Exception e) {
            Toast.makeText(this, "调起系统语音输入失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            // The message is spliced into a single-quoted JS string. Backslashes are escaped
            // before quotes so the added escape characters are not escaped again.
            triggerJsEvent("window.dispatchEvent(new CustomEvent('native:speechError', { detail: { error: '" + e.getMessage().replace("\\", "\\\\").replace("'", "\\'") + "' } }));");
        }
    }

    /**
     * Tries the system voice input settings first, then this app's details page. The toast appears
     * only when both startActivity calls throw.
     */
    public void openVoiceInputSettingsInternal() {
        Intent intent = null;
        try {
            // 尝试打开系统语音输入设置页
            intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e1) {
            try {
                // 回退到应用详细设置页
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "无法自动打开设置，可在系统设置中搜索「语音输入」或「小爱同学」", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * Only the speech request is handled here. Any outcome without usable text, including a
     * cancel, a missing result list or a blank first entry, ends in native:speechCancel with the
     * elapsed time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SPEECH_INPUT) {
            long duration = System.currentTimeMillis() - speechInputStartTime;
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result != null && !result.isEmpty()) {
                    // Only the first entry of EXTRA_RESULTS, the recognizer's top candidate, is
                    // used.
                    String spokenText = result.get(0);
                    if (spokenText != null && !spokenText.trim().isEmpty()) {
                        // Backslashes are escaped first so the later quote escapes are not
                        // doubled, and newlines become spaces because a raw newline would break
                        // the single-quoted literal. Example: spoken text a'b is emitted as a\'b.
                        String escapedText = spokenText.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
                        triggerJsEvent("window.dispatchEvent(new CustomEvent('native:speechResult', { detail: { text: '" + escapedText + "' } }));");
                        return;
                    }
                }
            }
            // 未取得识别结果：识别时长不足 3.8 秒视为快速取消
            boolean isFastCancel = duration < 3800;
            // Example: a result 2500 ms after launch dispatches detail {fastCancel: true,
            // duration: 2500}. At 4000 ms fastCancel is false.
            triggerJsEvent("window.dispatchEvent(new CustomEvent('native:speechCancel', { detail: { fastCancel: " + isFastCancel + ", duration: " + duration + " } }));");
        }
    }

    /**
     * Only REQUEST_CODE_RECORD_AUDIO is handled. An empty grantResults, which the platform sends
     * when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The page is told the outcome before anything else happens. On a grant, speech input
            // starts again without another call from the page.
            triggerJsEvent("window.dispatchEvent(new CustomEvent('native:recordAudioPermissionResult', { detail: { granted: " + granted + " } }));");
            if (granted) {
                runOnUiThread(this::startNativeSpeechInputInternal);
            } else {
                runOnUiThread(() -> {
                    Toast.makeText(this, "需要麦克风录音权限以使用语音输入，可在权限管理中开启", Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * Called from onResume and from notifyAppReady, so a page that finished loading after the
     * resume still gets the replay request.
     */
    private void requestAutomationReplay() {
        triggerJsEvent("window.dispatchEvent(new CustomEvent('automation:replay'));");
    }

    // 在主线程执行 JS，并在 300ms 后再执行一次
    protected void triggerJsEvent(final String js) {
        // Can be called from any thread. The work is posted to the UI thread, where
        // WebView.evaluateJavascript must be called.
        runOnUiThread(() -> {
            try {
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().evaluateJavascript(js, null);
                    // Every script runs twice, once now and again 300 ms later, so page listeners
                    // must tolerate a duplicate event. If the bridge or WebView is null, nothing
                    // is queued and the event is lost; only launch events survive that, through
                    // pendingAppEventJson.
                    bridge.getWebView().postDelayed(() -> {
                        // The repeat runs on the WebView's own queue and reads bridge again at
                        // that moment. Any failure is swallowed.
                        try { bridge.getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
                    }, 300);
                }
            } catch (Exception ignored) {
            }
        });
    }

    // 原生 Java 与 JS 前端的沟通通道
    public class AndroidBridge {

        @JavascriptInterface
        public String consumePendingAppEvent() {
            String payload = pendingAppEventJson;
            pendingAppEventJson = null;
            return payload;
        }

        /**
         * Releases the splash screen on its next poll and asks for an automation replay now that
         * the page has said it is listening.
         */
        @JavascriptInterface
        public void notifyAppReady() {
            isWebReady = true;
            requestAutomationReplay();
        }

        /**
         * The page must keep this current. While it is true, every back press goes to
         * window.__handleNativeBack and back never exits the app.
         */
        @JavascriptInterface
        public void setCanGoBack(boolean canGoBack) {
            webCanGoBack = canGoBack;
        }

        @JavascriptInterface
        public void setStatusBarStyle(boolean isDarkIcon) {
            updateStatusBarStyle(isDarkIcon);
        }

        /**
         * MainActivity.this is written out because this bridge method has the same name and would
         * otherwise call itself.
         */
        @JavascriptInterface
        public int getStatusBarHeightDp() {
            return MainActivity.this.getStatusBarHeightDp();
        }

        @JavascriptInterface
        public void notifyWidgetsRefresh() {
            broadcastWidgetsRefresh();
        }

        /**
         * The page's URL goes through sanitizeDownloadUrl first. Null or blank means the default
         * package path on the server base.
         */
        @JavascriptInterface
        public void downloadAndInstallApk(String urlStr) {
            startApkDownload(urlStr);
        }

        @JavascriptInterface
        public void openInExternalBrowser(String urlStr) {
            openExternalBrowser(urlStr);
        }

        /**
         * True only when this package is in the system's list of enabled notification listeners.
         * That reflects the user's grant, not whether the service is currently connected; false if
         * the lookup throws.
         */
        @JavascriptInterface
        public boolean isNotificationListenerEnabled() {
            try {
                Set<String> enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(MainActivity.this);
                return enabledPackages.contains(getPackageName());
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Returns the snapshot as a JSON string. AutomationDiagnostics builds it from its own
         * state plus the two grant checks computed here.
         */
        @JavascriptInterface
        public String getAutomationDiagnostics() {
            return AutomationDiagnostics.snapshot(
                    MainActivity.this,
                    isNotificationListenerEnabled(),
                    isAccessibilityServiceEnabled()
            ).toString();
        }

        /**
         * Returns whatever requestReconnect reports. rebindNotificationListener further down makes
         * the same call but drops the result.
         */
        @JavascriptInterface
        public boolean retryNotificationListener() {
            return BillMateNotificationListenerService.requestReconnect(MainActivity.this);
        }

        /**
         * Only the channel names WECHAT and ALIPAY, compared ignoring case, map to a package;
         * anything else returns false at once. It is also false when the app has no launch intent,
         * for example when it is not installed, or when starting it throws.
         */
        @JavascriptInterface
        public boolean openPaymentApp(String channel) {
            String packageName = null;
            if ("WECHAT".equalsIgnoreCase(channel)) {
                packageName = "com.tencent.mm";
            } else if ("ALIPAY".equalsIgnoreCase(channel)) {
                packageName = "com.eg.android.AlipayGphone";
            }
            if (packageName == null) return false;
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) return false;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * A failure posts the toast to the UI thread, since this method runs on the bridge thread.
         */
        @JavascriptInterface
        public void openNotificationListenerSettings() {
            try {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "无法自动跳转通知设置，请前往系统设置授权", Toast.LENGTH_SHORT).show());
            }
        }

        /**
         * Reads the global accessibility switch, which counts as off when the setting is missing,
         * then scans the colon-separated ENABLED_ACCESSIBILITY_SERVICES list.
         */
        @JavascriptInterface
        public boolean isAccessibilityServiceEnabled() {
            try {
                Context context = MainActivity.this;
                String targetName = context.getPackageName() + "/" + BillMateAccessibilityService.class.getCanonicalName();
                int accessibilityEnabled = 0;
                try {
                    accessibilityEnabled = Settings.Secure.getInt(
                            context.getContentResolver(),
                            Settings.Secure.ACCESSIBILITY_ENABLED
                    );
                } catch (Settings.SettingNotFoundException ignored) {
                }
                if (accessibilityEnabled == 1) {
                    String enabledServices = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    );
                    if (enabledServices != null) {
                        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                        splitter.setString(enabledServices);
                        while (splitter.hasNext()) {
                            String service = splitter.next();
                            // An entry matches if it equals the full package/class name ignoring
                            // case, or if it contains the service's simple class name. Example: a
                            // short-form entry with /.automation.BillMateAccessibilityService
                            // after the package name fails the equality test but passes the
                            // contains test.
                            if (service.equalsIgnoreCase(targetName) || service.contains("BillMateAccessibilityService")) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
            return false;
        }

        @JavascriptInterface
        public void openAccessibilitySettings() {
            try {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "无法自动打开无障碍设置，请前往系统设置授权", Toast.LENGTH_SHORT).show());
            }
        }

        @JavascriptInterface
        public void openAppDetailsSettings() {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "无法打开应用详情设置", Toast.LENGTH_SHORT).show());
            }
        }

        /**
         * Checks the current grant only. It does not ask for permission.
         */
        @JavascriptInterface
        public boolean hasRecordAudioPermission() {
            return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Returns at once. The outcome comes back later as native:recordAudioPermissionResult, and
         * a grant also starts speech input through onRequestPermissionsResult.
         */
        @JavascriptInterface
        public void requestRecordAudioPermission() {
            runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO));
        }

        /**
         * Uses the same resolveActivity test that startNativeSpeechInputInternal runs before it
         * launches the recognizer.
         */
        @JavascriptInterface
        public boolean isNativeSpeechAvailable() {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                return intent.resolveActivity(getPackageManager()) != null;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface
        public void startNativeSpeechInput() {
            runOnUiThread(() -> startNativeSpeechInputInternal());
        }

        /**
         * Only notifies the page; no recognizer activity is closed. This event has no detail,
         * unlike the native:speechCancel sent from onActivityResult.
         */
        @JavascriptInterface
        public void cancelNativeSpeechInput() {
            runOnUiThread(() -> {
                triggerJsEvent("window.dispatchEvent(new CustomEvent('native:speechCancel'));");
            });
        }

        @JavascriptInterface
        public void openVoiceInputSettings() {
            runOnUiThread(() -> openVoiceInputSettingsInternal());
        }

        /**
         * Reports the app-level notification switch. A reminder channel blocked on its own still
         * reads as enabled here.
         */
        @JavascriptInterface
        public boolean isNotificationEnabled() {
            try {
                return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * On API 33 and later it requests POST_NOTIFICATIONS only when it is not yet granted;
         * otherwise, and on older versions, it opens the app's notification settings. The request
         * code is not handled in onRequestPermissionsResult, so no event comes back, and the page
         * can learn the result only by calling isNotificationEnabled.
         */
        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Android 13 动态申请通知权限
                        MainActivity.this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                    } else {
                        // 已授权，引导跳转系统应用通知设置面板
                        openNotificationSettings();
                    }
                } else {
                    // Android 12 及以下无运行时通知权限，直接跳转设置
                    openNotificationSettings();
                }
            });
        }

        /**
         * Tries the app notification settings screen, then the app details page, and shows a toast
         * only if both fail.
         */
        @JavascriptInterface
        public void openNotificationSettings() {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    // 兜底跳转到“应用详细信息”设置
                    Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    fallbackIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fallbackIntent);
                } catch (Exception fallbackEx) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "请在手机系统设置中开启通知权限", Toast.LENGTH_SHORT).show());
                }
            }
        }

        /**
         * hour, minute and enabled are passed to ReminderReceiver unchanged. Failures are only
         * printed, so the page gets no error signal.
         */
        @JavascriptInterface
        public void scheduleDailyReminder(int hour, int minute, boolean enabled) {
            try {
                // 将 JS 传来的时间配置交给定时提醒调度
                ReminderReceiver.scheduleDailyReminder(MainActivity.this, hour, minute, enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void sendTestNotification() {
            try {
                // 直接给用户发出一条即时测试通知，验证系统权限和通知渠道
                ReminderReceiver.showNotification(MainActivity.this, 
                    "西西记账 · 今日记账提醒 🔔", 
                    "这是一条测试记账提醒！今天花 10 秒顺手记一笔，离财务自由更近一步！");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The two-argument form forwards an empty actionUrl to the three-argument form.
         */
        @JavascriptInterface
        public void showNotification(String title, String body) {
            showNotification(title, body, "");
        }

        @JavascriptInterface
        public void showNotification(String title, String body, String actionUrl) {
            try {
                ReminderReceiver.showNotification(MainActivity.this, title, body, actionUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same behavior as the three-argument showNotification, under the name the push path uses.
         */
        @JavascriptInterface
        public void showPushNotification(String title, String body, String actionUrl) {
            showNotification(title, body, actionUrl);
        }

        /**
         * Null is ignored. Otherwise the trimmed token goes to SecureCredentialStore through
         * writeBackground, and any failure is swallowed.
         */
        @JavascriptInterface
        public void syncAuthToken(String token) {
            if (token == null) return;
            try {
                SecureCredentialStore.get(MainActivity.this).writeBackground(token.trim());
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String readSecureCredential() {
            try {
                return SecureCredentialStore.get(MainActivity.this).read();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Unlike syncAuthToken, the value is stored untrimmed, and the store's own boolean is
         * returned; false if the call throws. readSecureCredential above likewise returns an empty
         * string on failure.
         */
        @JavascriptInterface
        public boolean writeSecureCredential(String value) {
            try {
                return SecureCredentialStore.get(MainActivity.this).write(value);
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * FLAG_SECURE has two independent reasons: the vault screen, set by setWindowSecure, and
         * the app lock, set by setAppLockProtection. The flag stays on while either is true. Both
         * fields are touched only inside runOnUiThread, so they need no volatile.
         */
        private boolean vaultWindowSecure = false;
        private boolean appLockWindowSecure = false;

        @JavascriptInterface
        public void setAppLockProtection(boolean lock) {
            runOnUiThread(() -> {
                appLockWindowSecure = lock;
                updateWindowProtection();
            });
        }

        /**
         * Must run on the UI thread because it changes window flags. Both callers post it there
         * after updating their own field.
         */
        private void updateWindowProtection() {
            if (vaultWindowSecure || appLockWindowSecure) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        @JavascriptInterface
        public boolean isBatteryOptimizationIgnored() {
            try {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Opens the system dialog that asks to exempt this app. The answer is not reported back,
         * so the page has to call isBatteryOptimizationIgnored again to see it.
         */
        @JavascriptInterface
        public void requestIgnoreBatteryOptimization() {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "请前往手机设置关闭本应用的电池优化", Toast.LENGTH_SHORT).show());
            }
        }

        /**
         * Merges a partial JSON object into the listener's settings file. Only keys that are
         * present are written, and the rest keep their stored values; for example {"min_amount":5}
         * changes only min_amount, to 5.0f. A value of the wrong type makes getBoolean or
         * getDouble throw before apply, so none of the earlier puts in that call are saved.
         */
        @JavascriptInterface
        public void updateAutomationSettings(String settings) {
            try {
                JSONObject payload = new JSONObject(settings);
                SharedPreferences.Editor editor = getSharedPreferences(BillMateNotificationListenerService.PREF_SETTINGS, Context.MODE_PRIVATE).edit();
                if (payload.has("master_enabled")) editor.putBoolean("master_enabled", payload.getBoolean("master_enabled"));
                if (payload.has("engine_accessibility")) editor.putBoolean("engine_accessibility", payload.getBoolean("engine_accessibility"));
                if (payload.has("engine_notification")) editor.putBoolean("engine_notification", payload.getBoolean("engine_notification"));
                if (payload.has("channel_wechat")) editor.putBoolean("channel_wechat", payload.getBoolean("channel_wechat"));
                if (payload.has("channel_alipay")) editor.putBoolean("channel_alipay", payload.getBoolean("channel_alipay"));
                if (payload.has("channel_bank")) editor.putBoolean("channel_bank", payload.getBoolean("channel_bank"));
                if (payload.has("min_amount")) editor.putFloat("min_amount", (float) payload.getDouble("min_amount"));
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores the page's JSON as it is, under the same key that getServerBaseUrl reads
         * server_base_url from, then refreshes every placed widget.
         */
        @JavascriptInterface
        public void updateWidgetData(String widgetJson) {
            try {
                SharedPreferences sp = getSharedPreferences(WidgetDataHelper.PREF_NAME, Context.MODE_PRIVATE);
                sp.edit().putString(WidgetDataHelper.KEY_DATA_JSON, widgetJson).apply();
                broadcastWidgetsRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Accepts either raw base64 or a data URL. Everything up to the first comma is dropped, so
         * a prefix such as data:image/png;base64, is removed before decoding.
         */
        @JavascriptInterface
        public void saveImageToGallery(String base64Image, String title) {
            try {
                if (base64Image == null || base64Image.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "保存失败：图片数据为空", Toast.LENGTH_SHORT).show());
                    return;
                }
                String base64Data = base64Image;
                if (base64Image.contains(",")) {
                    base64Data = base64Image.substring(base64Image.indexOf(",") + 1);
                }
                byte[] imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                // Without a title the name is BillMate_Report_ plus the current millis plus .png.
                // A title that does not end in .png or .jpg gets .png appended, so report becomes
                // report.png.
                String fileName = (title != null && !title.trim().isEmpty()) ? title.trim() : "BillMate_Report_" + System.currentTimeMillis() + ".png";
                if (!fileName.toLowerCase().endsWith(".png") && !fileName.toLowerCase().endsWith(".jpg")) {
                    fileName += ".png";
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // On API 29 and later the entry goes under Pictures/BillMate and is marked
                // pending, so other apps do not see a half-written file. The flag is cleared once
                // the bytes are written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BillMate");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            os.write(imageBytes);
                            os.flush();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(uri, values, null, null);
                    }
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "账单长图已成功保存至系统相册！", Toast.LENGTH_LONG).show());
                } else {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "保存相册失败：无法创建存储条目", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "保存图片异常: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }

        @JavascriptInterface
        public void shareTextOrImage(String base64Image, String text) {
            shareImageToChannel("all", base64Image, text);
        }

        /**
         * Builds one ACTION_SEND intent. With image data, the decoded bytes are written to a fixed
         * cache file and shared as a FileProvider Uri; without it, the type is text/plain. Each
         * call overwrites the same bill_mate_share.png. Text and a subject are added whenever the
         * text is non-blank.
         */
        @JavascriptInterface
        public void shareImageToChannel(String channel, String base64Image, String text) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (base64Image != null && !base64Image.trim().isEmpty()) {
                    String base64Data = base64Image;
                    if (base64Image.contains(",")) {
                        base64Data = base64Image.substring(base64Image.indexOf(",") + 1);
                    }
                    byte[] imageBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);

                    File shareDir = new File(getCacheDir(), "shared_reports");
                    if (!shareDir.exists()) {
                        shareDir.mkdirs();
                    }
                    File imgFile = new File(shareDir, "bill_mate_share.png");
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(imgFile)) {
                        fos.write(imageBytes);
                        fos.flush();
                    }

                    Uri imgUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", imgFile);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    // The Uri is also put in ClipData so the read-grant flag covers the shared
                    // stream, including when the intent is wrapped in a chooser.
                    shareIntent.setClipData(ClipData.newRawUri("image", imgUri));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    shareIntent.setType("text/plain");
                }

                if (text != null && !text.trim().isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "西西记账");
                }

                // For wechat, moments and qq the intent is first pinned to that app's package. If
                // starting it throws, the package is cleared and the chooser below is used. Any
                // other channel, including all, goes straight to the chooser.
                boolean launched = false;
                if ("wechat".equalsIgnoreCase(channel)) {
                    try {
                        shareIntent.setPackage("com.tencent.mm");
                        startActivity(shareIntent);
                        launched = true;
                    } catch (Exception e) {
                        shareIntent.setPackage(null);
                    }
                } else if ("moments".equalsIgnoreCase(channel)) {
                    try {
                        shareIntent.setPackage("com.tencent.mm");
                        startActivity(shareIntent);
                        launched = true;
                    } catch (Exception e) {
                        shareIntent.setPackage(null);
                    }
                } else if ("qq".equalsIgnoreCase(channel)) {
                    try {
                        shareIntent.setPackage("com.tencent.mobileqq");
                        startActivity(shareIntent);
                        launched = true;
                    } catch (Exception e) {
                        shareIntent.setPackage(null);
                    }
                }

                if (!launched) {
                    Intent chooser = Intent.createChooser(shareIntent, "分享到");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "调起分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }

        @JavascriptInterface
        public void clearOutbox() {}

        /**
         * Returns the store's pending events as a string. On error it passes the exception to the
         * store's warn method and returns an empty JSON array.
         */
        @JavascriptInterface
        public String getPendingOutbox() {
            try {
                return CapturedEventStore.get(MainActivity.this).pending();
            } catch (Exception e) {
                CapturedEventStore.get(MainActivity.this).warn(e);
                return "[]";
            }
        }

        /**
         * The argument order is reversed between the two sides: the bridge takes ledgerId then
         * userId, while setIdentity takes userId then ledgerId.
         */
        @JavascriptInterface
        public void syncLedgerIdentity(String ledgerId, String userId) {
            try {
                CapturedEventStore.get(MainActivity.this).setIdentity(userId, ledgerId);
            } catch (Exception e) {
                CapturedEventStore.get(MainActivity.this).warn(e);
            }
        }

        @JavascriptInterface
        public void ackCapturedEvent(String sourcePackage, String sourceEventId, String uploadClientId, String ledgerId) {
            CapturedEventStore.get(MainActivity.this).acknowledge(sourcePackage, sourceEventId, uploadClientId, ledgerId);
        }

        @JavascriptInterface
        public void claimCapturedEvent(String sourcePackage, String sourceEventId, String uploadClientId, String ledgerId) {
            CapturedEventStore.get(MainActivity.this).claim(sourcePackage, sourceEventId, uploadClientId, ledgerId);
        }

        /**
         * Null or empty ids are ignored before the store is reached.
         */
        @JavascriptInterface
        public void ackOutboxEvent(String eventId) {
            if (eventId == null || eventId.isEmpty()) return;
            try {
                CapturedEventStore.get(MainActivity.this).acknowledgeByEventId(eventId);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String getCaptureWarning() {
            return CapturedEventStore.get(MainActivity.this).warning();
        }

        /**
         * Sets only the vault reason. The window stays secure while the app-lock reason is still
         * on.
         */
        @JavascriptInterface
        public void setWindowSecure(boolean secure) {
            runOnUiThread(() -> {
                try {
                    vaultWindowSecure = secure;
                    updateWindowProtection();
                } catch (Exception ignored) {}
            });
        }

        /**
         * True only when canAuthenticate reports BIOMETRIC_SUCCESS for weak-class biometrics.
         * Missing hardware or no enrolled biometric gives false.
         */
        @JavascriptInterface
        public boolean isBiometricAvailable() {
            try {
                BiometricManager biometricManager = BiometricManager.from(MainActivity.this);
                return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * The result comes back asynchronously as bm:biometric-result. Success sends true. An
         * error, which includes the negative button and a user cancel, sends false with the system
         * message. A single failed match lets the user try again and sends nothing.
         */
        @JavascriptInterface
        public void authenticateBiometric() {
            runOnUiThread(() -> {
                try {
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("指纹验证 · 私密金库")
                            .setSubtitle("请触碰手机指纹传感器以验证身份")
                            .setNegativeButtonText("使用密码解锁")
                            .build();

                    BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, 
                            ContextCompat.getMainExecutor(MainActivity.this),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    notifyBiometricResult(true, "验证成功");
                                }

                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    notifyBiometricResult(false, errString != null ? errString.toString() : "取消验证");
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                }
                            });
                    biometricPrompt.authenticate(promptInfo);
                } catch (Exception e) {
                    notifyBiometricResult(false, e.getMessage());
                }
            });
        }

        /**
         * Posts to the WebView's queue and dispatches once instead of going through
         * triggerJsEvent, so this event is not duplicated. The message is escaped for a
         * single-quoted JS string.
         */
        private void notifyBiometricResult(boolean success, String message) {
            if (MainActivity.this.bridge != null && MainActivity.this.bridge.getWebView() != null) {
                MainActivity.this.bridge.getWebView().post(() -> {
                    String safeMessage = message != null ? message.replace("\\", "\\\\").replace("'", "\\'") : "";
                    String js = "window.dispatchEvent(new CustomEvent('bm:biometric-result', { detail: { success: " + success + ", message: '" + safeMessage + "' } }));";
                    MainActivity.this.bridge.getWebView().evaluateJavascript(js, null);
                });
            }
        }

        /**
         * Lower-cased manufacturer and brand joined by one space; for example, manufacturer Abc
         * and brand Def give abc def. A null part becomes an empty string.
         */
        @JavascriptInterface
        public String getDeviceBrand() {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
            String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
            return manufacturer + " " + brand;
        }

        @JavascriptInterface
        public void rebindNotificationListener() {
            BillMateNotificationListenerService.requestReconnect(MainActivity.this);
        }

        /**
         * Works in two layers. Types other than medium, heavy and delete first get a direct
         * vibration: success plays a waveform of 0 ms wait, 20 ms on, 50 ms off and 30 ms on,
         * played once, and any other type plays one 15 ms pulse. Every call then performs a view
         * haptic, LONG_PRESS for heavy and success and KEYBOARD_PRESS otherwise, with flags that
         * ask it to ignore per-view and global haptic settings.
         */
        @JavascriptInterface
        public void performHaptic(String type) {
            runOnUiThread(() -> {
                try {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // medium / heavy / delete 仅使用触感反馈，不额外振动
                    if (v != null && v.hasVibrator() && !"medium".equalsIgnoreCase(type)
                            && !"heavy".equalsIgnoreCase(type) && !"delete".equalsIgnoreCase(type)) {
                        if ("success".equalsIgnoreCase(type)) {
                            // A repeat index of -1 plays the waveform once instead of looping.
                            v.vibrate(VibrationEffect.createWaveform(new long[]{0, 20, 50, 30}, -1));
                        } else {
                            v.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    View decorView = getWindow().getDecorView();
                    int hapticCode = HapticFeedbackConstants.KEYBOARD_PRESS;
                    if ("heavy".equalsIgnoreCase(type) || "success".equalsIgnoreCase(type)) {
                        hapticCode = HapticFeedbackConstants.LONG_PRESS;
                    }
                    decorView.performHapticFeedback(hapticCode, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception ignored) {}
            });
        }

        /**
         * delete and success map to their own key sound effects. Any other value, including null,
         * plays the standard click.
         */
        @JavascriptInterface
        public void playNativeSound(String type) {
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        if ("delete".equalsIgnoreCase(type)) {
                            am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                        } else if ("success".equalsIgnoreCase(type)) {
                            am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                        } else {
                            am.playSoundEffect(AudioManager.FX_KEY_CLICK);
                        }
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Returns a fixed fallback string when the package lookup throws. getNativeVersionCode
         * below does the same with a fixed number.
         */
        @JavascriptInterface
        public String getNativeVersionName() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "2.0.51";
            }
        }

        @JavascriptInterface
        public int getNativeVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 262;
            }
        }

        /**
         * Broader than checkIsHarmonyOS: it adds a system property probe in which any non-blank
         * value counts, and getDevicePlatform depends on this method alone. Each reflective step
         * fails quietly on devices that lack the class or property.
         */
        @JavascriptInterface
        public boolean isHarmonyOS() {
            // 方法 1：反射调用华为 BuildEx.getOsBrand
            try {
                Class<?> clss = Class.forName("com.huawei.system.BuildEx");
                java.lang.reflect.Method getOsBrand = clss.getMethod("getOsBrand");
                Object osBrand = getOsBrand.invoke(clss);
                if (osBrand != null && "harmony".equalsIgnoreCase(String.valueOf(osBrand))) {
                    return true;
                }
            } catch (Throwable ignored) {}

            // 方法 2：反射读取 SystemProperties 中的鸿蒙 platform version
            try {
                Class<?> spClass = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method get = spClass.getMethod("get", String.class);
                // The hidden SystemProperties class is reached through reflection and get is
                // called with a null receiver as a static method.
                String harmonyVer = (String) get.invoke(null, "hw_sc.build.platform.version");
                if (harmonyVer != null && !harmonyVer.trim().isEmpty()) {
                    return true;
                }
            } catch (Throwable ignored) {}

            // 方法 3：兜底识别 (Manufacturer & Brand is Huawei or Honor)
            try {
                String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase() : "";
                String brand = Build.BRAND != null ? Build.BRAND.toUpperCase() : "";
                return manufacturer.contains("HUAWEI") || brand.contains("HUAWEI") || manufacturer.contains("HONOR") || brand.contains("HONOR");
            } catch (Throwable ignored) {}

            return false;
        }

        @JavascriptInterface
        public String getDevicePlatform() {
            return isHarmonyOS() ? "harmonyos" : "android";
        }


        /**
         * Blank values are ignored, so the page cannot clear a saved skin through this method.
         * getNativeSkin returns an empty string when nothing has been saved.
         */
        @JavascriptInterface
        public void saveNativeSkin(String skin) {
            if (skin == null || skin.trim().isEmpty()) return;
            try {
                MainActivity.this.getSharedPreferences("bill_mate_app_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("app_skin_theme", skin.trim())
                        .apply();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String getNativeSkin() {
            try {
                return MainActivity.this.getSharedPreferences("bill_mate_app_prefs", Context.MODE_PRIVATE)
                        .getString("app_skin_theme", "");
            } catch (Exception ignored) {
                return "";
            }
        }
    }
}
