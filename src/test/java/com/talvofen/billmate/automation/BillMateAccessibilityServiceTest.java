/*
 * Drives BillMateAccessibilityService with shadow accessibility events and node trees. It then
 * checks what CapturedEventStore holds as pending, which AUTOMATION_CANDIDATE broadcasts were sent
 * and what AutomationDiagnostics reports. Each screen is a textless root whose children carry one
 * text each, set as the active window's root before its event is delivered. payAtWechat plays the
 * full flow of checkout, confirm tap and result page, while other tests play partial or misleading
 * screens. Store and registry state are reset before each test.
 */
package com.talvofen.billmate.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.talvofen.billmate.MainActivity;
import com.talvofen.billmate.MainActivityLaunchTest;
import com.talvofen.billmate.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

@RunWith(RobolectricTestRunner.class)
public class BillMateAccessibilityServiceTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    /**
     * Checkout texts: the payee, the amount and the confirm button, whose tap payAtWechat delivers
     * as the click.
     */
    private static final String[] WECHAT_CHECKOUT = {"向瑞幸咖啡付款", "¥25.00", "收款方：瑞幸咖啡", "确认付款"};
    /**
     * Result page texts; the 零钱 payment method line shows up as the 微信零钱 account hint.
     */
    private static final String[] WECHAT_RESULT = {"支付成功", "瑞幸咖啡", "¥25.00", "支付方式", "零钱", "完成"};

    private Application app;
    private BillMateAccessibilityService service;

    @Before
    public void freshStore() throws Exception {
        // CapturedEventStore keeps a static singleton; nulling it by reflection means get() cannot
        // hand back the previous test's store and its pending events.
        Field instance = CapturedEventStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The registry links screen and notification captures of one payment, as the notification
        // test shows, so it is emptied as well.
        PaymentOperationRegistry.clear();
        service = Robolectric.setupService(BillMateAccessibilityService.class);
        // setupService runs only onCreate, so the connection callback is called by hand, as the
        // system would after binding.
        service.onServiceConnected();
    }

    @Test
    public void systemFindsTheServiceAndReadsItsConfiguration() throws Exception {
        // Resolves services by the accessibility action inside this package; exactly one must
        // exist, protected by BIND_ACCESSIBILITY_SERVICE.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(BillMateAccessibilityService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.get(0).serviceInfo.permission);
        // Builds the info from the service's meta-data, the way the system reads the
        // configuration.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(found.get(0), app);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_WINDOWS_CHANGED, info.eventTypes);
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0);
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) != 0);
        // A null package list means events from every package are delivered to the service.
        assertNull(info.packageNames);
        assertEquals(app.getString(R.string.accessibility_service_desc), info.loadDescription(app.getPackageManager()));
        assertEquals(app.getString(R.string.accessibility_service_name),
                found.get(0).loadLabel(app.getPackageManager()).toString());
    }

    @Test
    public void wechatCheckoutThenResultIsCapturedOnceAndDispatchedToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets the book and user ids that each capture is stamped with, as checked below.
        MainActivityLaunchTest.bridge(activity).syncLedgerIdentity("book-1", "user-1");

        payAtWechat();
        // Lets anything the capture posted to the main thread run, including the page script read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray pending = new JSONArray(CapturedEventStore.get(app).pending());
        assertEquals(1, pending.length());
        JSONObject event = pending.getJSONObject(0);
        assertCapture(event, "A11Y_WECHAT", "25.00", "瑞幸咖啡", "ACTIVE", "");
        assertEquals("微信零钱", event.getString("account_hint"));
        assertEquals("user-1", event.getString("capture_user_id"));
        assertEquals("book-1", event.getString("capture_book_id"));
        String script = MainActivityLaunchTest.lastScript(activity);
        // The page's last script must be the automation:candidate dispatch naming this event's
        // source_event_id.
        assertTrue(script, script.contains("automation:candidate")
                && script.contains(event.getString("source_event_id")));

        // The same result page seen again, by content change and by state change, must add neither
        // a second capture nor a second broadcast.
        show(WECHAT, 2, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, WECHAT_RESULT);
        show(WECHAT, 2, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, WECHAT_RESULT);
        assertEquals(1, new JSONArray(CapturedEventStore.get(app).pending()).length());
        assertEquals(1, candidates().size());
    }

    @Test
    public void notificationOfTheSamePaymentSharesTheOperationReference() throws Exception {
        CapturedEventStore.get(app).setIdentity("user-1", "book-1");
        payAtWechat();
        BillMateNotificationListenerService listener =
                Robolectric.setupService(BillMateNotificationListenerService.class);
        // A notification from the same package for the same 25.00 amount, posted right after the
        // screen capture.
        Notification notification = new Notification.Builder(app, "pay")
                .setContentTitle("微信支付").setContentText("已支付¥25.00").build();
        // Built with this process's uid and user and stamped with the current time.
        listener.onNotificationPosted(new StatusBarNotification(WECHAT, WECHAT, 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null,
                System.currentTimeMillis()));

        JSONArray pending = new JSONArray(CapturedEventStore.get(app).pending());
        // Each channel keeps its own pending event; the notification is not merged into the screen
        // capture but linked to it by operation_reference.
        assertEquals(2, pending.length());
        String screenReference = pending.getJSONObject(0).getString("operation_reference");
        assertFalse(screenReference.isEmpty());
        assertEquals(WECHAT, pending.getJSONObject(1).getString("source_package"));
        assertEquals(screenReference, pending.getJSONObject(1).getString("operation_reference"));
    }

    @Test
    public void alipayResultWithoutCheckoutIsCapturedForReview() throws Exception {
        CapturedEventStore.get(app).setIdentity("user-1", "book-1");
        // The fullwidth ￥ is read as the currency sign; since no checkout or confirm tap was seen,
        // the flow is UNKNOWN and review is required.
        show(ALIPAY, 5, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "支付成功", "￥38.00", "全家便利店", "付款方式", "余额宝", "完成");

        JSONArray pending = new JSONArray(CapturedEventStore.get(app).pending());
        assertEquals(1, pending.length());
        JSONObject event = pending.getJSONObject(0);
        assertCapture(event, "A11Y_ALIPAY", "38.00", "全家便利店", "UNKNOWN", "missing_active_evidence");
        assertEquals(1, candidates().size());
    }

    @Test
    public void billListFailedPaymentAndChatAreNotCaptured() throws Exception {
        CapturedEventStore.get(app).setIdentity("user-1", "book-1");
        // A bill list, a checkout never confirmed, a failed payment and a chat holding 支付成功 and an
        // amount: each screen is seen, but none is captured.
        show(WECHAT, 1, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "账单", "本月支出 ¥25.00", "瑞幸咖啡", "-25.00", "支付成功");
        show(WECHAT, 2, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, WECHAT_CHECKOUT);
        show(WECHAT, 3, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "支付失败", "¥25.00", "零钱余额不足", "完成");
        show(WECHAT, 4, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "张三", "支付成功", "¥25.00", "按住说话");

        assertEquals(0, new JSONArray(CapturedEventStore.get(app).pending()).length());
        assertEquals(0, candidates().size());
        JSONObject diagnostics = AutomationDiagnostics.snapshot(app, false, true);
        // Every delivered window event counts as a screen event, whether or not it is captured.
        assertEquals(4, diagnostics.getLong("screen_event_count"));
        assertEquals(0, diagnostics.getLong("screen_captured_count"));
    }

    @Test
    public void disabledChannelAndBelowMinimumAreNotCaptured() throws Exception {
        CapturedEventStore.get(app).setIdentity("user-1", "book-1");
        // With the channel off nothing is captured, and this run is not counted as below_minimum,
        // as the count of 1 at the end shows.
        app.getSharedPreferences("automation_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("channel_wechat", false).commit();
        payAtWechat();
        assertEquals(0, new JSONArray(CapturedEventStore.get(app).pending()).length());

        // With the channel back on, the 25.00 payment is under the 30 minimum and is rejected as
        // below_minimum.
        app.getSharedPreferences("automation_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("channel_wechat", true).putFloat("min_amount", 30f).commit();
        payAtWechat();
        assertEquals(0, new JSONArray(CapturedEventStore.get(app).pending()).length());
        assertEquals(0, candidates().size());
        JSONObject diagnostics = AutomationDiagnostics.snapshot(app, false, true);
        assertEquals(1, diagnostics.getJSONObject("screen_rejection_counts").getLong("below_minimum"));
    }

    @Test
    public void bridgeReportsTheServiceStateAndDiagnostics() throws Exception {
        MainActivity.AndroidBridge bridge = MainActivityLaunchTest.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The enabled list holds colon-separated package/class entries and includes this service,
        // but the global switch is still off, so the bridge reports false.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + app.getPackageName() + "/" + BillMateAccessibilityService.class.getName());
        assertFalse(bridge.isAccessibilityServiceEnabled());
        // Only with ACCESSIBILITY_ENABLED also set to 1 does the bridge report the service as
        // enabled.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(bridge.isAccessibilityServiceEnabled());

        CapturedEventStore.get(app).setIdentity("user-1", "book-1");
        payAtWechat();
        // The diagnostics reflect the capture just made: authorised, connected, one screen capture
        // and a timestamp for it.
        JSONObject diagnostics = new JSONObject(bridge.getAutomationDiagnostics());
        assertTrue(diagnostics.getBoolean("accessibility_authorized"));
        assertTrue(diagnostics.getBoolean("accessibility_connected"));
        assertEquals(1, diagnostics.getLong("screen_captured_count"));
        assertTrue(diagnostics.getLong("last_screen_capture_at_ms") > 0);

        // Unbinding makes the diagnostics report the service as no longer connected.
        service.onUnbind(new Intent());
        assertFalse(new JSONObject(bridge.getAutomationDiagnostics()).getBoolean("accessibility_connected"));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        assertFalse(bridge.isAccessibilityServiceEnabled());
    }

    /** Checkout in window 1, a tap on 确认付款, then the result page in window 2. */
    private void payAtWechat() {
        // Window 1 shows the checkout, the click's source is the confirm button in that same
        // window, and the result then arrives in window 2.
        show(WECHAT, 1, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, WECHAT_CHECKOUT);
        AccessibilityNodeInfo button = node(WECHAT, 1, "确认付款");
        AccessibilityEvent click = event(WECHAT, 1, AccessibilityEvent.TYPE_VIEW_CLICKED);
        ((ShadowAccessibilityRecord) Shadow.extract(click)).setSourceNode(button);
        service.onAccessibilityEvent(click);
        show(WECHAT, 2, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, WECHAT_RESULT);
    }

    private void show(String pkg, int window, int type, String... texts) {
        AccessibilityNodeInfo root = node(pkg, window, null);
        for (String text : texts) {
            // Each string becomes one visible child node in the same package and window as the
            // textless root.
            shadowOf(root).addChild(node(pkg, window, text));
        }
        // The service sees only the latest root, so each show replaces the screen that the
        // previous one set.
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(event(pkg, window, type));
    }

    private static AccessibilityEvent event(String pkg, int window, int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setWindowId(window);
        return event;
    }

    private static AccessibilityNodeInfo node(String pkg, int window, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        // Marked visible to the user and tied to a window with the given id, the same id its event
        // carries.
        node.setVisibleToUser(true);
        node.setText(text);
        AccessibilityWindowInfo info = AccessibilityWindowInfo.obtain();
        shadowOf(info).setId(window);
        shadowOf(node).setAccessibilityWindowInfo(info);
        return node;
    }

    private static void assertCapture(JSONObject event, String source, String amount, String merchant,
                                      String flow, String reviewReason) throws Exception {
        assertEquals(source, event.getString("source_package"));
        assertEquals(amount, event.getString("amount"));
        assertEquals(merchant, event.getString("merchant"));
        assertEquals("EXPENSE", event.getString("kind"));
        assertEquals(flow, event.getString("payment_flow"));
        // requires_review must be true exactly when a review reason is expected, and every capture
        // checked here is an EXPENSE.
        assertEquals(!reviewReason.isEmpty(), event.getBoolean("requires_review"));
        assertEquals(reviewReason, event.getString("review_reason"));
    }

    private List<Intent> candidates() {
        // Reads every broadcast recorded since the test began and keeps only AUTOMATION_CANDIDATE
        // ones, so the counts are cumulative within a test.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.talvofen.billmate.AUTOMATION_CANDIDATE".equals(intent.getAction()))
                .collect(Collectors.toList());
    }
}
