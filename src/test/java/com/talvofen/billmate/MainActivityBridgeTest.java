/*
 * Robolectric tests that launch MainActivity and call its AndroidBridge methods directly. They
 * check the effects on the window flags, started intents, shared preferences, notifications, the
 * vibrator and the scripts the activity sends back to the page. Every test gets a freshly built
 * activity after launch resets the store singletons and the FileProvider cache, so no state
 * carries over between tests. The helpers register resolvable apps, pop the next started intent
 * and drain the main looper, because many bridge calls post their work to it. bridge and
 * lastScript come from MainActivityLaunchTest.
 */
package com.talvofen.billmate;

import static com.talvofen.billmate.MainActivityLaunchTest.bridge;
import static com.talvofen.billmate.MainActivityLaunchTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;

import com.talvofen.billmate.automation.CapturedEventStore;
import com.talvofen.billmate.keystore.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls on window.AndroidBridge, by job group, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void launch() {
        // Runs before the activity is built, so any key-store use during start-up sees it
        // installed.
        AndroidKeyStoreStandIn.install();
        // The stores are process singletons; each test starts from a new app and new files.
        ReflectionHelpers.setStaticField(SecureCredentialStore.class, "instance", null);
        ReflectionHelpers.setStaticField(CapturedEventStore.class, "instance", null);
        // FileProvider keeps each test's temporary folders in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // setup drives the activity through create, start and resume, so the bridge is wired as it
        // would be on screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = bridge(activity);
    }

    /**
     * Pops started intents in order and returns null when none is left. The failed-signature case
     * relies on that null.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Another app with an activity that answers the intent. */
    private void install(Intent intent, String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Only a query matching this exact intent resolves to the registered activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Bridge calls hand UI work to the main looper, so the asserts after them hold only once this
     * has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBarAndPlatform() {
        // Light style must set both the light-status-bar flag and the layout-fullscreen flag, and
        // dark style clears only the light flag.
        bridge.setStatusBarStyle(true);
        idle();
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        bridge.setStatusBarStyle(false);
        idle();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Kept so the same height can be compared after the manufacturer changes.
        int height = bridge.getStatusBarHeightDp();
        assertEquals("android", bridge.getDevicePlatform());

        // A different manufacturer value switches the reported platform and brand prefix. finally
        // restores the default so later tests see the usual value.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "HUAWEI");
        try {
            assertTrue(bridge.isHarmonyOS());
            assertEquals("harmonyos", bridge.getDevicePlatform());
            assertTrue(bridge.getDeviceBrand().startsWith("huawei "));
            // On that platform, heights under 46 dp are raised to 48. A default of 24 dp is
            // expected to read 48, while a height of 50 would stay 50.
            assertEquals(height < 46 ? 48 : height, bridge.getStatusBarHeightDp());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "robolectric");
        }
    }

    @Test
    public void externalLinksAreMendedAgainstTheSyncedServer() {
        // Before any server address is synced, a relative path is joined to the default base.
        bridge.openInExternalBrowser("/download/a.apk");
        idle();
        assertEquals("https://server.example/download/a.apk", nextStarted().getDataString());

        // The synced base ends in a slash, yet the joined paths contain no double slash.
        bridge.updateWidgetData("{\"server_base_url\":\"https://bill.example:8443/\"}");
        // Each pair is the input and the expected browser URL. Non-ASCII path segments are
        // percent-encoded, a local dev host is moved onto the synced server with its path and
        // query kept, blank input falls back to the default package path, and an absolute URL on
        // another host passes unchanged.
        String[][] cases = {
                {"/download/新版.apk", "https://bill.example:8443/download/%E6%96%B0%E7%89%88.apk"},
                {"http://localhost:5173/notice?id=1", "https://bill.example:8443/notice?id=1"},
                {"  ", "https://bill.example:8443/download/Bill-Mate.apk"},
                {"https://other.example/x", "https://other.example/x"},
        };
        for (String[] c : cases) {
            bridge.openInExternalBrowser(c[0]);
            idle();
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(c[1], browser.getDataString());
        }
    }

    @Test
    public void updatePackageIsDownloadedCheckedAndInstalled() throws Exception {
        bridge.updateWidgetData("{\"server_base_url\":\"https://bill.example\"}");
        PackageManager pm = activity.getPackageManager();
        Signature ours = new Signature("0a0b0c");
        // Gives the installed package a known signature for each downloaded archive to be compared
        // against.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {ours};

        // Three runs: a foreign signature is refused with a toast, a matching one without install
        // permission leads to the unknown-sources settings, and a matching one with permission
        // opens the installer.
        File apk = download("/download/v2.apk", "https://bill.example/download/v2.apk");
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = activity.getPackageName();
        foreign.signatures = new Signature[] {new Signature("0d0e0f")};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), foreign);
        complete();
        assertEquals("安装包校验未通过，已取消安装", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        apk = download("/download/v3.apk", "https://bill.example/download/v3.apk");
        PackageInfo same = new PackageInfo();
        same.packageName = activity.getPackageName();
        same.signatures = new Signature[] {ours};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), same);
        complete();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());

        // Only after this grant does a verified package reach the installer intent instead of the
        // settings screen.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        apk = download("/download/v4.apk", "https://bill.example/download/v4.apk");
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), same);
        complete();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.talvofen.billmate.fileprovider", install.getData().getAuthority());
        assertEquals("/downloads/" + apk.getName(), install.getData().getPath());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(apk.getParentFile().listFiles().length > 1); // older packages were cleared
    }

    /**
     * Id of the latest enqueued request; complete() addresses its broadcast with it.
     */
    private long downloadId;

    /** Enqueues through the bridge and writes the file where the request says, as the download would. */
    private File download(String path, String expectedUrl) throws Exception {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = shadowOf(dm);
        bridge.downloadAndInstallApk(path);
        idle();
        // Robolectric's static enqueue counter is taken as the id the bridge's single request just
        // received.
        downloadId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(downloadId));
        assertEquals(expectedUrl, request.getUri().toString());
        // Writes three bytes at the requested destination so the archive exists when the broadcast
        // is handled. The content does not matter, because setPackageArchiveInfo supplies the
        // parsed info by path.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /**
     * Sends the completion broadcast for the last id and drains the looper, so the activity's
     * receiver has finished before the asserts.
     */
    private void complete() {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        idle();
    }

    /**
     * Covers three paths: permission request then a missing recognizer, a successful result, and a
     * cancel.
     */
    @Test
    public void speechInputAsksForTheMicrophoneThenReportsTheResult() {
        bridge.startNativeSpeechInput();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is also granted in the app, so a check made while the result is handled
        // finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_RECORD_AUDIO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // No recognizer is installed yet: the page hears of it.
        assertTrue(lastScript(activity).contains("native:speechError") && lastScript(activity).contains("no_speech_service"));

        // Once a recognizer activity resolves, availability turns true and the next start launches
        // it for a result.
        install(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.example.voice");
        assertTrue(bridge.isNativeSpeechAvailable());
        bridge.startNativeSpeechInput();
        idle();
        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("zh-CN", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("午饭'三十\n元")));
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, result);
        idle();
        // The apostrophe in the result is escaped and the line break becomes a space inside the
        // dispatched script.
        assertEquals("window.dispatchEvent(new CustomEvent('native:speechResult', { detail: { text: '午饭\\'三十 元' } }));", lastScript(activity));

        bridge.startNativeSpeechInput();
        idle();
        // A cancel with no data reaches the page as a speech-cancel event with fastCancel true.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(lastScript(activity), lastScript(activity).contains("native:speechCancel', { detail: { fastCancel: true"));
    }

    @Test
    public void notificationsAskPermissionOpenSettingsAndShow() {
        // Reported enabled before anything is asked.
        assertTrue(bridge.isNotificationEnabled());
        bridge.requestNotificationPermission();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already held, a second request opens the app's notification settings
        // instead of asking again.
        bridge.requestNotificationPermission();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The notification's tap intent targets MainActivity and carries the deep link as its
        // data.
        bridge.showPushNotification("新功能", "看看图表", "billmate://open?view=chart");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("billmate://open?view=chart", tap.getDataString());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void credentialsAreSealedValidatedAndMigrated() throws Exception {
        SecureCredentialStore store = SecureCredentialStore.get(activity);
        // The legacy token is sealed into the store on first read and removed from the old place.
        activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("bm_token", "legacy-1").commit();
        assertEquals("legacy-1", store.background());
        assertFalse(activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).contains("bm_token"));
        assertTrue(activity.getSharedPreferences("secure_credentials", Context.MODE_PRIVATE).getString("background", "").startsWith("v1:"));

        // A session is accepted only with a local-session anchor. Its token also becomes the
        // background token, and the stored session text does not contain the token.
        String session = "{\"anchor\":\"local-session:7\",\"token\":\"bearer-7\"}";
        assertTrue(bridge.writeSecureCredential(session));
        assertEquals(session, bridge.readSecureCredential());
        assertEquals("bearer-7", store.background());
        assertFalse(activity.getSharedPreferences("secure_credentials", Context.MODE_PRIVATE).getString("session", "").contains("bearer"));

        // Rejected writes: no anchor, a non-local anchor, and a 32,769-character token.
        assertFalse(bridge.writeSecureCredential("{\"token\":\"t\"}"));
        assertFalse(bridge.writeSecureCredential("{\"anchor\":\"remote:1\",\"token\":\"t\"}"));
        char[] big = new char[32_769];
        Arrays.fill(big, 'x');
        assertFalse(bridge.writeSecureCredential("{\"anchor\":\"local-session:1\",\"token\":\"" + new String(big) + "\"}"));
        // An oversized token sync leaves the session unchanged, while a normal one is trimmed
        // before it is stored.
        bridge.syncAuthToken(new String(big));
        assertEquals(session, bridge.readSecureCredential());
        bridge.syncAuthToken("  bg-2 ");
        assertEquals("bg-2", store.background());

        // Writing an empty string clears both the session and the background token.
        assertTrue(bridge.writeSecureCredential(""));
        assertEquals("", bridge.readSecureCredential());
        assertEquals("", store.background());
    }

    @Test
    public void automationSettingsKeepAbsentKeysAndSaveNothingOnABadValue() throws Exception {
        android.content.SharedPreferences settings = activity.getSharedPreferences("automation_settings", Context.MODE_PRIVATE);
        // Updates merge: the second call leaves channel_wechat false instead of resetting it.
        bridge.updateAutomationSettings("{\"channel_wechat\":false,\"min_amount\":2.5}");
        bridge.updateAutomationSettings("{\"channel_alipay\":false}");
        assertFalse(settings.getBoolean("channel_wechat", true));
        assertFalse(settings.getBoolean("channel_alipay", true));
        assertEquals(2.5f, settings.getFloat("min_amount", 0f), 0f);
        // A non-numeric min_amount makes the whole update save nothing, so channel_bank keeps its
        // default and min_amount stays 2.5.
        bridge.updateAutomationSettings("{\"channel_bank\":false,\"min_amount\":\"many\"}");
        assertTrue(settings.getBoolean("channel_bank", true));
        assertEquals(2.5f, settings.getFloat("min_amount", 0f), 0f);

        // With no listener or accessibility access granted, diagnostics report both as false and
        // the retry returns false.
        JSONObject diagnostics = new JSONObject(bridge.getAutomationDiagnostics());
        assertEquals(1, diagnostics.getInt("schema"));
        assertFalse(diagnostics.getBoolean("notification_authorized"));
        assertFalse(diagnostics.getBoolean("accessibility_authorized"));
        assertFalse(bridge.retryNotificationListener());
        // An uninstalled app and an unknown channel both return false.
        assertFalse(bridge.openPaymentApp("WECHAT"));
        assertFalse(bridge.openPaymentApp("UNIONPAY"));
        // Once a launcher activity resolves for that package, a lower-case channel name opens it.
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.eg.android.AlipayGphone"),
                "com.eg.android.AlipayGphone");
        assertTrue(bridge.openPaymentApp("alipay"));
        assertEquals("com.eg.android.AlipayGphone", nextStarted().getComponent().getPackageName());

        bridge.openNotificationListenerSettings();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());
        // The battery request carries the package URI, and the status still reads false
        // afterwards.
        bridge.requestIgnoreBatteryOptimization();
        assertEquals("package:" + activity.getPackageName(), nextStarted().getDataString());
        assertFalse(bridge.isBatteryOptimizationIgnored());
    }

    /** The outbox belongs to the current (user, ledger); ack and claim act only for that owner. */
    @Test
    public void outboxFollowsTheLedgerOwner() throws Exception {
        // Captures made before any identity sync carry empty owner fields and still appear in the
        // outbox of the next owner.
        CapturedEventStore store = CapturedEventStore.get(activity);
        store.capture(new JSONObject().put("source_package", "com.tencent.mm").put("source_event_id", "free").put("amount", "3.00"));
        bridge.syncLedgerIdentity("ledger-1", "user-1");
        store.capture(new JSONObject().put("source_package", "com.tencent.mm").put("source_event_id", "owned").put("amount", "4.00"));
        JSONArray pending = new JSONArray(bridge.getPendingOutbox());
        assertEquals(2, pending.length());
        assertEquals("user-1", pending.getJSONObject(1).getString("capture_user_id"));
        assertEquals("ledger-1", pending.getJSONObject(1).getString("capture_book_id"));

        // Claiming with the wrong user and acking with the wrong ledger both change nothing: the
        // free event stays unowned and both remain pending.
        bridge.claimCapturedEvent("com.tencent.mm", "free", "user-2", "ledger-1");
        bridge.ackCapturedEvent("com.tencent.mm", "owned", "user-1", "ledger-2");
        pending = new JSONArray(bridge.getPendingOutbox());
        assertEquals("", pending.getJSONObject(0).getString("capture_user_id"));
        assertEquals(2, pending.length());

        // A claim by the current owner stamps the free event. Acks then empty the outbox and leave
        // no capture warning.
        bridge.claimCapturedEvent("com.tencent.mm", "free", "user-1", "ledger-1");
        assertEquals("user-1", new JSONArray(bridge.getPendingOutbox()).getJSONObject(0).getString("capture_user_id"));
        bridge.ackCapturedEvent("com.tencent.mm", "owned", "user-1", "ledger-1");
        bridge.ackOutboxEvent("free");
        assertEquals("[]", bridge.getPendingOutbox());
        assertEquals("", bridge.getCaptureWarning());

        // An event captured under another ledger owner stays out of this owner's outbox.
        bridge.syncLedgerIdentity("ledger-9", "user-9");
        store.capture(new JSONObject().put("source_package", "com.tencent.mm").put("source_event_id", "other").put("amount", "5.00"));
        bridge.syncLedgerIdentity("ledger-1", "user-1");
        assertEquals("[]", bridge.getPendingOutbox());
    }

    @Test
    public void windowStaysSecureWhileEitherProtectionIsOn() {
        bridge.setAppLockProtection(true);
        bridge.setWindowSecure(true);
        // Turning the app lock off leaves FLAG_SECURE on while window-secure is still on; the flag
        // clears only when both are off.
        bridge.setAppLockProtection(false);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        bridge.setWindowSecure(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void biometricResultReachesThePage() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);
        // Availability follows the biometric manager's state that was set just above.
        assertTrue(bridge.isBiometricAvailable());
        bridge.authenticateBiometric();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("window.dispatchEvent(new CustomEvent('bm:biometric-result', { detail: { success: true, message: '验证成功' } }));",
                lastScript(activity));
        // Error messages reach the page with the apostrophe escaped and success false.
        bridge.authenticateBiometric();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "User's cancel");
        idle();
        assertTrue(lastScript(activity), lastScript(activity).contains("success: false, message: 'User\\'s cancel'"));
    }

    @Test
    public void hapticsVibrateByType() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // heavy must leave the shadow vibrator idle, success plays the four-step pattern once with
        // repeat -1, and tap is a single 15 ms pulse.
        bridge.performHaptic("heavy");
        idle();
        assertFalse(shadowOf(vibrator).isVibrating());
        bridge.performHaptic("success");
        idle();
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertTrue(Arrays.equals(new long[] {0, 20, 50, 30}, shadowOf(vibrator).getPattern()));
        bridge.performHaptic("tap");
        idle();
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        // Only checked for not throwing.
        bridge.playNativeSound("delete");
    }

    @Test
    public void imagesAreSavedAndShared() throws Exception {
        // A data URL whose payload decodes to four bytes, which the share test later checks as the
        // cached file size.
        String png = "data:image/png;base64," + android.util.Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, android.util.Base64.NO_WRAP);
        bridge.saveImageToGallery(png, "月报");
        idle();
        assertEquals("账单长图已成功保存至系统相册！", ShadowToast.getTextOfLatestToast());
        // Empty image data gives the error toast instead of a save.
        bridge.saveImageToGallery("", "x");
        idle();
        assertEquals("保存失败：图片数据为空", ShadowToast.getTextOfLatestToast());

        // Sharing to a channel writes the image to a fixed cache file and sends it to that app's
        // package through the FileProvider URI, with the caption as text.
        bridge.shareImageToChannel("wechat", png, "本月账单");
        Intent share = nextStarted();
        assertEquals("com.tencent.mm", share.getPackage());
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talvofen.billmate.fileprovider/shared_reports/bill_mate_share.png", stream.toString());
        assertEquals("本月账单", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(4, new File(activity.getCacheDir(), "shared_reports/bill_mate_share.png").length());

        // Without an image, the share goes through a chooser with a plain-text target.
        bridge.shareTextOrImage(null, "只有文字");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void versionAndSkin() {
        assertEquals("2.0.51", bridge.getNativeVersionName());
        assertEquals(262, bridge.getNativeVersionCode());
        // The skin is trimmed when saved, and a blank value is ignored instead of clearing it.
        bridge.saveNativeSkin(" dark-gold ");
        bridge.saveNativeSkin("  ");
        assertEquals("dark-gold", bridge.getNativeSkin());
    }
}
