/*
 * Feeds hand-built payment notifications into BillMateNotificationListenerService and checks what
 * it extracts and where the result goes. Accepted notices are stored in CapturedEventStore and
 * announced by a candidate broadcast that names only the source package and event id; MainActivity
 * turns that broadcast into an automation:candidate script. Rejected notices are counted in the
 * diagnostics read through the bridge, and settings sent through the bridge apply to the service's
 * next notice. The store singleton is reset before each test so counts and duplicate checks start
 * empty.
 */
package com.talvofen.billmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.talvofen.billmate.automation.BillMateNotificationListenerService;
import com.talvofen.billmate.automation.CapturedEventStore;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String CMB = "cmb.pb";
    private Application app;
    private BillMateNotificationListenerService service;

    @Before
    public void setUp() throws Exception {
        // The store is a static singleton; clearing its field through reflection makes the next
        // get() build a fresh one, so no event or count carries over between tests.
        Field instance = CapturedEventStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; tests call onListenerConnected themselves where the
        // connection matters.
        service = Robolectric.buildService(BillMateNotificationListenerService.class).create().get();
    }

    private StatusBarNotification notice(String pkg, int id, String title, String text, boolean summary) {
        // A shared group with the summary flag lets a test post a group summary, which the service
        // rejects.
        Notification notification = new Notification.Builder(app, "pay")
                .setContentTitle(title).setContentText(text)
                .setGroup("pay").setGroupSummary(summary).build();
        // After the package come the id, a null tag, uid 10001, zero pid and score, this user, and
        // a post time of now.
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** The event named by the last candidate broadcast the service sent. */
    private JSONObject lastCandidate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(BillMateNotificationListenerService.ACTION_CANDIDATE, intent.getAction());
        // The broadcast carries only the keys, so the full event is read back from the store.
        return CapturedEventStore.get(app).getCapturedEvent(intent.getStringExtra("source_package"),
                intent.getStringExtra("source_event_id"));
    }

    @Test
    public void wechatPaymentReachesThePageAsCandidate() {
        service.onListenerConnected();
        // Connected first with nothing active, so this notice counts as live and needs no review,
        // unlike the recovered notice in the last test.
        service.onNotificationPosted(notice(WECHAT, 1, "微信支付", "已支付¥25.00\n商户：星巴克", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent candidate = sent.get(sent.size() - 1);
        // The candidate broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), candidate.getPackage());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resending the captured intent to a launched activity covers the second half of the path,
        // from broadcast to page script.
        activity.sendBroadcast(candidate);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = MainActivityLaunchTest.webView(activity);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('automation:candidate'")
                && script.contains("\"amount\":\"25.00\"") && script.contains("\"merchant\":\"星巴克\"")
                && script.contains("\"payment_channel\":\"WECHAT\"") && script.contains("\"requires_review\":false"));
    }

    @Test
    public void bankExpenseAndIncomeAreCaptured() throws Exception {
        // The amount 35.00 is taken from the spend, not from the balance of 100.00, and the
        // merchant comes from the text; the account hint joins the title with the card's last four
        // digits, 1234.
        service.onNotificationPosted(notice(CMB, 1, "招商银行",
                "您尾号1234的储蓄卡在美团快捷支付人民币35.00元，余额100.00元", false));
        JSONObject expense = lastCandidate();
        assertEquals("EXPENSE|35.00|美团|招商银行(1234)|BANK|false", expense.getString("kind") + "|"
                + expense.getString("amount") + "|" + expense.getString("merchant") + "|"
                + expense.getString("account_hint") + "|" + expense.getString("payment_channel") + "|"
                + expense.getBoolean("requires_review"));

        service.onNotificationPosted(notice("com.icbc", 2, "工商银行",
                "您尾号5678卡12:31工商银行收入(他行汇入)5,000元，余额8,000元。", false));
        JSONObject income = lastCandidate();
        assertEquals("INCOME|5000.00|工商银行|工商银行(5678)", income.getString("kind") + "|"
                + income.getString("amount") + "|" + income.getString("merchant") + "|"
                + income.getString("account_hint"));
    }

    @Test
    public void rejectionsAreCountedInDiagnostics() throws Exception {
        MainActivity.AndroidBridge bridge = MainActivityLaunchTest.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        StatusBarNotification payment = notice(WECHAT, 1, "微信支付", "已支付¥25.00\n商户：星巴克", false);
        service.onNotificationPosted(payment);
        // Posting the same notice again is rejected as duplicate_event, so only the first post is
        // captured.
        service.onNotificationPosted(payment);
        StatusBarNotification bankExpense = notice(CMB, 2, "招商银行", "您尾号1234的储蓄卡消费人民币35.00元", false);
        // With bank capture turned off through the bridge, the next bank notice is rejected as
        // disabled.
        bridge.updateAutomationSettings("{\"channel_bank\":false}");
        service.onNotificationPosted(bankExpense);
        // Bank capture is back on, but 35.00 is under min_amount 50, so the notice is rejected as
        // below_minimum.
        bridge.updateAutomationSettings("{\"channel_bank\":true,\"min_amount\":50}");
        service.onNotificationPosted(bankExpense);
        // A group summary is counted as group_or_summary, not below_minimum, even though 18.00 is
        // also under 50, so the summary check runs before the amount check.
        service.onNotificationPosted(notice(WECHAT, 3, "微信支付", "已支付¥18.00", true));
        // A login notice with no amount is rejected as bank_unsupported_transaction.
        service.onNotificationPosted(notice(CMB, 4, "招商银行", "您的账户于12:30登录手机银行", false));
        // 60.00 passes the minimum, but the title names a different bank from the one the package
        // belongs to, giving bank_mismatch, the last reason recorded.
        service.onNotificationPosted(notice(CMB, 5, "建设银行", "您尾号1234的储蓄卡消费人民币60.00元", false));

        JSONObject diagnostics = new JSONObject(bridge.getAutomationDiagnostics());
        JSONObject counts = diagnostics.getJSONObject("rejection_counts");
        String[] reasons = {"duplicate_event", "disabled", "below_minimum", "group_or_summary",
                "bank_unsupported_transaction", "bank_mismatch"};
        for (String reason : reasons) {
            assertEquals(counts.toString(), 1, counts.optLong(reason));
        }
        // Exactly these six keys exist, so no notice was rejected twice or for any other reason.
        assertEquals(counts.toString(), reasons.length, counts.length());
        assertEquals(1, diagnostics.getLong("captured_count"));
        assertEquals("bank_mismatch", diagnostics.getString("last_rejection_reason"));
    }

    @Test
    public void registeredListenerMarksNoticesFoundOnReconnect() throws Exception {
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        assertEquals(1, listeners.size());
        assertEquals(BillMateNotificationListenerService.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                listeners.get(0).serviceInfo.permission);
        // The listener must be exported and guarded by the bind permission for the system to bind
        // it.
        assertTrue(listeners.get(0).serviceInfo.exported);

        ShadowNotificationListenerService shadow = Shadow.extract(service);
        shadow.addActiveNotification(notice(WECHAT, 1, "微信支付", "已支付¥25.00\n商户：星巴克", false));
        // On connect, the service scans notices that are already active and captures them, flagged
        // for review as listener_recovered with active_proof NONE.
        service.onListenerConnected();
        JSONObject event = lastCandidate();
        assertTrue(event.getBoolean("requires_review"));
        assertEquals("listener_recovered", event.getString("review_reason"));
        assertEquals("NONE", event.getString("active_proof"));
        assertEquals("25.00", event.getString("amount"));
    }
}
