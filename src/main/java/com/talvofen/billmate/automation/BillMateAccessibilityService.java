package com.talvofen.billmate.automation;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillMateAccessibilityService extends AccessibilityService {
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    private static final long THROTTLE_MS = 300L;
    private static final long FLOW_TTL_MS = 60_000L;
    private static final long EMPTY_FRAME_GRACE_MS = 1_500L;
    private static final long REJECTION_REFRESH_MS = 10_000L;
    private static final int MAX_DEPTH = 24;
    private static final int MAX_TEXT_LENGTH = 512;
    // UI trees can be large; this cap bounds every traversal pass.
    private static final int MAX_NODES = 512;
    private static final Pattern BANK_CARD_PATTERN = Pattern.compile(
            "([\\u4e00-\\u9fa5]{2,10}(?:银行|农商|信用社|储蓄卡|信用卡|借记卡)"
                    + "|(?:建行|工行|农行|中行|招行|交行|邮储|中信|光大|民生|浦发|平安|广发|兴业|华夏)"
                    + "|(?:储蓄卡|信用卡|借记卡|银行卡))[^0-9\\r\\n]{0,8}[（\\(尾号]*([0-9]{4})[）\\)]?");
    private static final String[] KNOWN_BANKS = {"建设银行", "招商银行",
            "工商银行", "农业银行", "中国银行",
            "交通银行", "邮政储蓄", "邮储银行",
            "中信银行", "光大银行", "民生银行",
            "浦发银行", "平安银行", "广发银行",
            "兴业银行", "华夏银行", "北京银行",
            "上海银行", "江苏银行", "浙商银行",
            "宁波银行"};

    private final Map<String, String> visibleScenes = new HashMap<>();
    private final Map<String, String> observationIds = new HashMap<>();
    private final Map<String, PendingFlow> paymentFlows = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentScene = "";
    private String currentOwner = "";
    private String currentResultKey = "";
    private String invalidatedResultOwner = "";
    private String lastScanRejectionScene = "";
    private String lastScanRejectionReason = "";
    private long lastScanRejectionAt;
    private long lastContentChangeTime;
    private SharedPreferences settingsPrefs;
    private Runnable trailingScan;
    private PaymentAction paymentAction;
    private PaymentAction resultTransition;
    private boolean serviceConnected;
    private String expectedCaptureOwner;

    @Override
    public void onCreate() {
        super.onCreate();
        settingsPrefs = getSharedPreferences(
                BillMateNotificationListenerService.PREF_SETTINGS, MODE_PRIVATE);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceConnected = true;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // A null package filter delivers events from every app. This is needed because leaving
            // for another app is what resets scene and flow state.
            info.packageNames = null;
            info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED
                    | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            setServiceInfo(info);
        }
        AutomationDiagnostics.setAccessibilityConnected(this, true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceConnected = false;
        resultTransition = null;
        PaymentOperationRegistry.clear();
        paymentAction = null;
        AutomationDiagnostics.setAccessibilityConnected(this, false);
        cancelTrailingScan();
        paymentFlows.clear();
        observationIds.clear();
        visibleScenes.clear();
        currentScene = "";
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        serviceConnected = false;
        resultTransition = null;
        PaymentOperationRegistry.clear();
        paymentAction = null;
        AutomationDiagnostics.setAccessibilityConnected(this, false);
        cancelTrailingScan();
        paymentFlows.clear();
        observationIds.clear();
        visibleScenes.clear();
        super.onDestroy();
    }

    /**
     * Unlike unbind, an interrupt keeps serviceConnected and the owner but drops all flow state.
     */
    @Override
    public void onInterrupt() {
        PaymentOperationRegistry.clear();
        paymentAction = null;
        resultTransition = null;
        cancelTrailingScan();
        paymentFlows.clear();
        observationIds.clear();
        visibleScenes.clear();
        currentScene = "";
    }

    /**
     * Root, clock, owner, store and broadcast access all go through these overridable methods.
     */
    protected AccessibilityNodeInfo activeRoot() {
        return getRootInActiveWindow();
    }

    protected long captureTimeMillis() {
        return System.currentTimeMillis();
    }

    protected boolean persistCaptured(JSONObject candidate) {
        return CapturedEventStore.get(this)
                .captureForContext(candidate, expectedCaptureOwner);
    }

    protected void publishCaptured(Intent candidate) {
        sendBroadcast(candidate);
    }

    protected String captureOwner() {
        return CapturedEventStore.get(this).captureContextKey();
    }

    protected CapturedEventStore.ActiveResultRecord persistedActiveResult(
            String sourcePackage,
            String identityKey,
            String owner
    ) {
        return CapturedEventStore.get(this)
                .activeResult(sourcePackage, identityKey, owner);
    }

    protected void invalidateActiveResultVisit(String owner) {
        CapturedEventStore.get(this).leaveActiveResults(owner);
    }

    private void leaveResultVisit(String owner) {
        // The store is told about leaving once per owner, until a new result key clears
        // invalidatedResultOwner.
        if (!owner.isEmpty() && !owner.equals(invalidatedResultOwner)) {
            invalidateActiveResultVisit(owner);
            invalidatedResultOwner = owner;
        }
        currentResultKey = "";
    }

    /**
     * Root and source access can throw at runtime, and a failure is treated as no node.
     */
    private AccessibilityNodeInfo availableRoot() {
        try {
            return activeRoot();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static AccessibilityNodeInfo availableSource(AccessibilityEvent event) {
        try {
            return event.getSource();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void recordScanRejection(String scene, String reason, long rejectedAt) {
        // The same scene and reason are reported at most once per REJECTION_REFRESH_MS. For
        // example, a report at 1_000 suppresses a repeat at 9_000 but not one at 11_000, and a
        // timestamp going backwards always reports.
        if (scene.equals(lastScanRejectionScene)
                && reason.equals(lastScanRejectionReason)
                && rejectedAt >= lastScanRejectionAt
                && rejectedAt - lastScanRejectionAt < REJECTION_REFRESH_MS) {
            return;
        }
        lastScanRejectionScene = scene;
        lastScanRejectionReason = reason;
        lastScanRejectionAt = rejectedAt;
        AutomationDiagnostics.screenRejected(this, reason);
    }

    private boolean freshAction(String pkg, String owner, long now) {
        return paymentAction != null && !paymentAction.completed
                && paymentAction.pkg.equals(pkg)
                && paymentAction.owner.equals(owner) && !owner.isEmpty()
                && now >= paymentAction.at
                && now - paymentAction.at <= FLOW_TTL_MS;
    }

    private boolean freshTransition(String pkg, String owner, long now) {
        // Unlike freshAction, a transition also requires the service to still be connected.
        return serviceConnected && resultTransition != null && !resultTransition.completed
                && resultTransition.pkg.equals(pkg)
                && resultTransition.owner.equals(owner) && !owner.isEmpty()
                && now >= resultTransition.at
                && now - resultTransition.at <= FLOW_TTL_MS;
    }

    private void observePaymentClick(String pkg, int windowId,
                                     AccessibilityNodeInfo source, long now) {
        AccessibilityNodeInfo root = availableRoot();
        // Both the active root and the clicked node must belong to the event's window and package.
        if (source == null || root == null || !sameNodeWindow(root, pkg, windowId)
                || !sameDescendantWindow(source, pkg, windowId)) {
            return;
        }
        // Text is preferred over the content description. Labels longer than 64 characters are
        // ignored.
        CharSequence rawAction = source.getText() == null
                ? source.getContentDescription() : source.getText();
        if (rawAction == null || rawAction.length() > 64) {
            return;
        }
        String action = rawAction.toString().trim();
        // Detail-view clicks never start an action. They only authorize a detail inspection when
        // the current screen parses as a result and is not a history or summary list.
        if (action.matches("查看详情|查看账单|账单详情|交易详情|查看交易详情")) {
            ScreenSnapshot snapshot = readVisibleRoot(pkg, windowId, root);
            PaymentScreenParser.Result result = snapshot == null || snapshot.incomplete ? null
                    : PaymentScreenParser.parse(pkg, snapshot.texts, now);
            if (result != null && !PaymentScreenParser.isHistoryOrSummary(snapshot.texts)) {
                PaymentOperationRegistry.authorizeDetail(captureOwner(), pkg, now,
                        windowId, result.amount);
            }
            return;
        }
        boolean scanAction = action.equals("扫一扫") || action.equals("扫码付款")
                || action.equals("付款码");
        boolean submitAction = PaymentScreenParser.isPaymentSubmitAction(action);
        if (!scanAction && !submitAction) {
            return;
        }
        String owner = captureOwner();
        // Repeat clicks within THROTTLE_MS of a still-fresh action are dropped, so one tap
        // delivering several click events starts one operation.
        if (owner.isEmpty() || freshAction(pkg, owner, now) && now - paymentAction.at < THROTTLE_MS) {
            return;
        }
        leaveResultVisit(owner);
        paymentAction = new PaymentAction(pkg, owner, now, submitAction, windowId,
                PaymentOperationRegistry.begin(owner, pkg, now, windowId, "", ""));
        if (submitAction) {
            PaymentOperationRegistry.submitted(paymentAction.id, now);
        }
    }

    private static boolean paymentJourney(List<String> texts) {
        // Any exit marker on any line returns false at once, even if journey markers appeared
        // earlier.
        boolean journey = false;
        for (String value : texts) {
            for (String line : value.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.equals("我的") || trimmed.equals("发消息")
                        || trimmed.equals("聊天信息") || trimmed.contains("已取消")
                        || trimmed.contains("支付失败")) {
                    return false;
                }
                if (trimmed.equals("正在扫描") || trimmed.equals("扫描二维码")
                        || trimmed.equals("扫码付款") || trimmed.equals("收银台")
                        || trimmed.equals("确认付款") || trimmed.equals("确认支付")
                        || trimmed.equals("请输入支付密码")
                        || trimmed.equals("输入支付密码")
                        || trimmed.equals("指纹支付") || trimmed.equals("面容支付")
                        || trimmed.equals("支付中") || trimmed.equals("正在支付")
                        || trimmed.startsWith("付款金额")
                        || trimmed.startsWith("收款方")) {
                    journey = true;
                }
                if ((trimmed.contains("二维码") || trimmed.contains("条码"))
                        && (trimmed.contains("对准") || trimmed.contains("放入")
                        || trimmed.contains("扫描"))) {
                    journey = true;
                }
            }
        }
        return journey;
    }

    private boolean enabled(String pkg) {
        // Null preferences enable everything. Otherwise the master switch, the engine switch and
        // the channel switch must all be true, each defaulting to true. Any package other than
        // WECHAT reads the alipay channel.
        return settingsPrefs == null || settingsPrefs.getBoolean(
                "master_enabled", true)
                && settingsPrefs.getBoolean(
                "engine_accessibility", true)
                && settingsPrefs.getBoolean(
                WECHAT.equals(pkg) ? "channel_wechat"
                        : "channel_alipay", true);
    }

    private void cancelTrailingScan() {
        if (trailingScan != null) {
            handler.removeCallbacks(trailingScan);
        }
        trailingScan = null;
    }

    private void forgetUnprovenObservations(String scene) {
        observationIds.keySet().removeIf(key -> key.startsWith(scene + "|"));
    }

    private void forgetOtherUnprovenObservations(String scene, String retainedKey) {
        observationIds.keySet().removeIf(
                key -> key.startsWith(scene + "|") && !key.equals(retainedKey));
    }

    private static boolean freshFlow(PendingFlow flow, String owner, long now) {
        // A flow is fresh for FLOW_TTL_MS after checkout. Once an empty frame is seen, it stays
        // fresh only EMPTY_FRAME_GRACE_MS past that frame, and any clock going backwards makes it
        // stale.
        return flow != null && !flow.completed && !flow.expired
                && !flow.owner.isEmpty() && flow.owner.equals(owner)
                && now >= flow.observedAt && now - flow.observedAt <= FLOW_TTL_MS
                && (flow.firstEmptyFrameAt < 0L || now >= flow.firstEmptyFrameAt
                && now - flow.firstEmptyFrameAt <= EMPTY_FRAME_GRACE_MS);
    }

    private void expirePendingFlow(String scene, String owner, long now) {
        PendingFlow flow = paymentFlows.get(scene);
        if (flow == null) {
            return;
        }
        // A completed flow expires once its empty-frame grace has passed. An uncompleted flow
        // expires as soon as it is no longer fresh, and expiring clears the whole registry.
        boolean completedTransientGraceOver = flow.completed
                && flow.firstEmptyFrameAt >= 0L
                && (now < flow.firstEmptyFrameAt
                || now - flow.firstEmptyFrameAt > EMPTY_FRAME_GRACE_MS);
        // A flow recorded under a different owner is removed rather than marked expired.
        if (!flow.owner.equals(owner)) {
            paymentFlows.remove(scene);
            return;
        }
        if (completedTransientGraceOver || !flow.completed && !freshFlow(flow, owner, now)) {
            flow.expired = true;
            PaymentOperationRegistry.clear();
        }
    }

    private boolean preserveTemporaryFrame(
            String scene, String owner, long observedAt) {
        PendingFlow flow = paymentFlows.get(scene);
        // If graceAvailable is true, the flow is non-null, because freshFlow rejects null. Only
        // the first empty frame stamps the time, so repeated empty frames cannot extend the grace.
        boolean graceAvailable = (flow != null && flow.completed && !flow.expired
                && flow.owner.equals(owner)
                && (flow.firstEmptyFrameAt < 0L
                || observedAt >= flow.firstEmptyFrameAt
                && observedAt - flow.firstEmptyFrameAt <= EMPTY_FRAME_GRACE_MS))
                || freshFlow(flow, owner, observedAt);
        if (graceAvailable) {
            if (flow.firstEmptyFrameAt < 0L) {
                flow.firstEmptyFrameAt = observedAt;
            }
            return true;
        }
        // A same-owner flow is kept but marked expired, so later checks still see its owner. A
        // foreign or missing flow is removed.
        if (flow != null && flow.owner.equals(owner)) {
            flow.expired = true;
        } else {
            paymentFlows.remove(scene);
        }
        return false;
    }

    /**
     * True only when at least one loading marker is present and no other non-blank line exists. An
     * all-blank list gives false.
     */
    private static boolean onlyLoadingPlaceholder(List<String> texts) {
        boolean sawLoadingMarker = false;
        for (String value : texts) {
            for (String line : value.split("\\r?\\n")) {
                String text = line.trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (text.equals("加载中") || text.equals("正在加载")
                        || text.equals("请稍候") || text.equals("请稍等")) {
                    sawLoadingMarker = true;
                } else {
                    return false;
                }
            }
        }
        return sawLoadingMarker;
    }

    /**
     * Progress markers may appear alongside loading markers, but at least one progress marker is
     * required.
     */
    private static boolean onlyPaymentProgress(List<String> texts) {
        boolean sawProgressMarker = false;
        for (String value : texts) {
            for (String line : value.split("\\r?\\n")) {
                String text = line.trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (text.equals("支付中") || text.equals("付款中") || text.equals("正在支付")
                        || text.equals("正在付款")) {
                    sawProgressMarker = true;
                } else if (!text.equals("加载中") && !text.equals("正在加载")
                        && !text.equals("请稍候") && !text.equals("请稍等")) {
                    return false;
                }
            }
        }
        return sawProgressMarker;
    }

    private void changeScene(String pkg, int windowId,
                             AccessibilityNodeInfo sourceRoot, long now) {
        String scene = pkg + "|" + windowId;
        // Re-entering the current scene changes nothing, so repeated events in one window keep
        // their flows and caches.
        if (scene.equals(currentScene)) {
            return;
        }
        PaymentOperationRegistry.visit(captureOwner(), pkg, now, windowId);
        if (resultTransition != null && (!resultTransition.pkg.equals(pkg)
                || !resultTransition.owner.equals(captureOwner()))) {
            resultTransition = null;
        }
        if (paymentAction != null) {
            // The action survives only while fresh, with the root showing the new window. Each
            // switch marks it ready, and the sixth switch drops it.
            if (!freshAction(pkg, captureOwner(), now) || sourceRoot == null
                    || !sameNodeWindow(sourceRoot, pkg, windowId)) {
                paymentAction = null;
            } else if (paymentAction.windowId != windowId) {
                paymentAction.transitions++;
                if (paymentAction.transitions > 5) {
                    paymentAction = null;
                } else {
                    paymentAction.windowId = windowId;
                    paymentAction.ready = true;
                }
            }
        }
        if (!currentScene.isEmpty()) {
            leaveResultVisit(currentOwner);
        }
        // The flow is read before paymentFlows is cleared. A flow is carried into the new window
        // only when it stays in the same package, is still fresh for the current owner, and has
        // been carried fewer than 5 times.
        PendingFlow carried = paymentFlows.get(currentScene);
        boolean sameApp = currentScene.startsWith(pkg + "|")
                && sourceRoot != null && sameNodeWindow(sourceRoot, pkg, windowId)
                && carried != null && carried.windowTransitions < 5
                && freshFlow(carried, captureOwner(), now);
        visibleScenes.remove(currentScene);
        forgetUnprovenObservations(currentScene);
        visibleScenes.remove(scene);
        forgetUnprovenObservations(scene);
        cancelTrailingScan();
        paymentFlows.clear();
        currentScene = scene;
        if (sameApp) {
            carried.windowTransitions++;
            paymentFlows.put(scene, carried);
        }
    }

    private void scheduleTrailingScan(String pkg, int windowId, long delay) {
        cancelTrailingScan();
        String expectedScene = pkg + "|" + windowId;
        String expectedOwner = captureOwner();
        // The trailing scan runs only if the channel is still enabled and the scene and owner are
        // unchanged since scheduling. Only one is pending at a time.
        trailingScan = () -> {
            trailingScan = null;
            if (!enabled(pkg) || !currentScene.equals(expectedScene)
                    || !expectedOwner.equals(captureOwner())) {
                return;
            }
            long now = captureTimeMillis();
            // The trailing scan counts as the latest scan for throttling. It passes no source
            // node, so only the root is checked.
            lastContentChangeTime = now;
            scan(pkg, windowId, null, now);
        };
        // The delay is at least 1 ms.
        handler.postDelayed(trailingScan, Math.max(1L, delay));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        try {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                AccessibilityNodeInfo activeRoot = availableRoot();
                long changeAt = captureTimeMillis();
                // A window change with no readable root keeps the current owner's flow alive
                // through the empty-frame grace and leaves all other state untouched.
                if (activeRoot == null && !currentScene.isEmpty()) {
                    recordScanRejection(currentScene,
                            "root_unavailable", changeAt);
                    String owner = captureOwner();
                    PendingFlow flow = paymentFlows.get(currentScene);
                    if (flow != null && flow.owner.equals(owner)) {
                        preserveTemporaryFrame(currentScene, owner, changeAt);
                        return;
                    }
                }
                if (activeRoot != null && activeRoot.getPackageName() != null
                        && activeRoot.isVisibleToUser()
                        && (WECHAT.contentEquals(activeRoot.getPackageName())
                        || ALIPAY.contentEquals(
                        activeRoot.getPackageName()))) {
                    // Expiring before changeScene stops a stale flow from being carried, because
                    // freshFlow rejects expired flows.
                    expirePendingFlow(currentScene, captureOwner(), changeAt);
                    changeScene(activeRoot.getPackageName().toString(),
                            activeRoot.getWindowId(), activeRoot, changeAt);
                    return;
                }
                // When the root is null, the action, the transition and the result visit are kept,
                // while the registry, flows and scene are still reset below.
                if (activeRoot != null) {
                    leaveResultVisit(currentOwner);
                }
                if (activeRoot != null) {
                    paymentAction = null;
                }
                if (activeRoot != null) {
                    resultTransition = null;
                }
                PaymentOperationRegistry.clear();
                cancelTrailingScan();
                paymentFlows.clear();
                observationIds.clear();
                visibleScenes.clear();
                currentScene = "";
                return;
            }
            CharSequence packageName = event.getPackageName();
            if (packageName == null) {
                return;
            }
            String pkg = packageName.toString();
            if (!WECHAT.equals(pkg) && !ALIPAY.equals(pkg)) {
                // Only window-state changes from packages that are not overlays reset state.
                // Clicks and content changes from other apps, and overlays matched by
                // isTransientSystemOverlay, leave the flow intact. The reset is also skipped when
                // the active root still shows the current scene.
                if (event.getEventType()
                        == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        && !isTransientSystemOverlay(pkg)) {
                    AccessibilityNodeInfo activeRoot = availableRoot();
                    if (activeRoot == null || activeRoot.getPackageName() == null
                            || !currentScene.equals(activeRoot.getPackageName() + "|"
                            + activeRoot.getWindowId())) {
                        if (activeRoot != null) {
                            leaveResultVisit(currentOwner);
                        }
                        paymentAction = null;
                        resultTransition = null;
                        PaymentOperationRegistry.clear();
                        cancelTrailingScan();
                        paymentFlows.clear();
                        observationIds.clear();
                        visibleScenes.clear();
                        currentScene = "";
                    }
                }
                return;
            }
            // A disabled channel drops flows and pending scans but keeps the current scene.
            if (!enabled(pkg)) {
                PaymentOperationRegistry.clear();
                cancelTrailingScan();
                paymentFlows.clear();
                return;
            }
            int type = event.getEventType();
            long now = captureTimeMillis();
            // Clicks are handled before any scene change, so a click alone never switches the
            // current scene.
            if (type == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                observePaymentClick(pkg, event.getWindowId(),
                        availableSource(event), now);
                return;
            }
            if (!(pkg + "|" + event.getWindowId()).equals(currentScene)) {
                changeScene(pkg, event.getWindowId(), availableRoot(), now);
            }
            if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // Content changes closer than THROTTLE_MS to the last scan are deferred. For
                // example, last scan at 10_000 and event at 10_120 schedules a trailing scan in
                // 180 ms.
                if (now - lastContentChangeTime < THROTTLE_MS) {
                    scheduleTrailingScan(pkg, event.getWindowId(),
                            THROTTLE_MS - (now - lastContentChangeTime));
                    return;
                }
                lastContentChangeTime = now;
            } else if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                return;
            }
            cancelTrailingScan();
            scan(pkg, event.getWindowId(), availableSource(event), now);
            // A new window often fills in after its state-change event, so one follow-up scan runs
            // THROTTLE_MS later.
            if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                scheduleTrailingScan(pkg, event.getWindowId(), THROTTLE_MS);
            }
        } catch (Throwable ignored) {
        }
    }

    private void scan(String pkg, int windowId, AccessibilityNodeInfo sourceRoot, long now) {
        try {
            AutomationDiagnostics.screenEvent(this);
            String scene = pkg + "|" + windowId;
            String owner = captureOwner();
            // A change of capture owner drops all per-owner state. The registry is cleared only
            // when a previous owner existed, and resetting the last rejection reason makes the
            // first rejection under the new owner always reported.
            if (!owner.equals(currentOwner)) {
                if (!currentOwner.isEmpty()) {
                    PaymentOperationRegistry.clear();
                }
                leaveResultVisit(currentOwner);
                if (paymentAction != null && !paymentAction.owner.equals(owner)) {
                    paymentAction = null;
                }
                if (resultTransition != null && !resultTransition.owner.equals(owner)) {
                    resultTransition = null;
                }
                paymentFlows.clear();
                visibleScenes.clear();
                observationIds.clear();
                currentOwner = owner;
                lastScanRejectionReason = "";
            }
            expirePendingFlow(scene, owner, now);

            AccessibilityNodeInfo root = availableRoot();
            // An unavailable root gets the empty-frame grace. A window mismatch drops the scene's
            // flow outright.
            String ownershipFailure = screenOwnershipFailure(
                    pkg, windowId, sourceRoot, root);
            if (!ownershipFailure.isEmpty()) {
                recordScanRejection(scene, ownershipFailure, now);
                if (ownershipFailure.equals("root_unavailable")) {
                    preserveTemporaryFrame(scene, owner, now);
                } else {
                    paymentFlows.remove(scene);
                }
                return;
            }
            ScreenSnapshot snapshot = readVisibleRoot(pkg, windowId, root);
            if (snapshot == null) {
                recordScanRejection(scene, "empty_screen", now);
                preserveTemporaryFrame(scene, owner, now);
                return;
            }
            if (!snapshot.incomplete && onlyPaymentProgress(snapshot.texts)) {
                // A screen showing only progress markers is content, not an empty frame. It resets
                // a fresh flow's empty-frame clock without using the grace period.
                PendingFlow progressFlow = paymentFlows.get(scene);
                if (freshFlow(progressFlow, owner, now)) {
                    progressFlow.firstEmptyFrameAt = -1L;
                }
                recordScanRejection(scene, "no_payment_marker", now);
                return;
            }
            if (!snapshot.incomplete && onlyLoadingPlaceholder(snapshot.texts)) {
                recordScanRejection(scene, "no_payment_marker", now);
                preserveTemporaryFrame(scene, owner, now);
                return;
            }
            // A blocking screen drops the action and the transition. It keeps the registry only on
            // history or summary screens, so a detail inspection authorized there survives.
            if (PaymentScreenParser.blocksActiveAction(snapshot.texts)) {
                paymentAction = null;
                resultTransition = null;
                if (!PaymentScreenParser.isHistoryOrSummary(snapshot.texts)) {
                    PaymentOperationRegistry.clear();
                }
            }
            if (PaymentScreenParser.isHistoryOrSummary(snapshot.texts)) {
                paymentFlows.remove(scene);
                // A history or summary screen ends the flow. The registry survives only while a
                // detail inspection is authorized for this owner and package.
                if (!PaymentOperationRegistry.canInspectDetail(owner, pkg, now)) {
                    PaymentOperationRegistry.clear();
                }
            }

            PaymentScreenParser.Checkout checkout = snapshot.incomplete
                    ? null : PaymentScreenParser.checkout(snapshot.texts);
            if (checkout != null) {
                leaveResultVisit(owner);
                lastScanRejectionReason = "";
                forgetUnprovenObservations(scene);
                PendingFlow existing = paymentFlows.get(scene);
                // A new operation starts when there is no flow, the flow is completed, the amount
                // changed, both merchants are known and differ, or the owner changed. Otherwise
                // the existing flow only gains a merchant or an explicit mark.
                if (existing == null || existing.completed
                        || !existing.amount.equals(checkout.amount)
                        || !checkout.merchant.isEmpty() && !existing.merchant.isEmpty()
                        && !existing.merchant.equals(checkout.merchant)
                        || !existing.owner.equals(owner)) {
                    String operationId = PaymentOperationRegistry.begin(
                            owner, pkg, now, windowId,
                            checkout.amount, checkout.merchant);
                    paymentFlows.put(scene,
                            new PendingFlow(checkout, now, owner, operationId));
                } else if (existing.merchant.isEmpty() && !checkout.merchant.isEmpty()) {
                    existing.merchant = checkout.merchant;
                    existing.merchantExplicit = checkout.explicitMerchant;
                } else if (existing.merchant.equals(checkout.merchant)
                        && checkout.explicitMerchant) {
                    existing.merchantExplicit = true;
                }
                PendingFlow pending = paymentFlows.get(scene);
                if (pending != null) {
                    PaymentOperationRegistry.checkoutEvidence(pending.id,
                            extractAccountHint(snapshot.texts,
                                    WECHAT.equals(pkg) ? "WECHAT" : "ALIPAY"),
                            pending.merchantExplicit);
                }
                // Dropping the scene fingerprint after a checkout lets the following result page
                // emit even if it matches an earlier one.
                visibleScenes.remove(scene);
                return;
            }

            PaymentScreenParser.Result result =
                    PaymentScreenParser.parse(pkg, snapshot.texts, now);
            if (result == null) {
                boolean candidate = PaymentScreenParser
                        .looksLikePayment(snapshot.texts);
                if (!candidate && !paymentJourney(snapshot.texts)
                        && paymentFlows.containsKey(scene)) {
                    PaymentOperationRegistry.clear();
                }
                // A complete, non-payment, non-blocking screen starts a ready result transition
                // when none is live for this package and owner. A result page reached next can
                // then be proved through freshTransition.
                if (!snapshot.incomplete && !candidate && !PaymentScreenParser
                        .blocksActiveAction(snapshot.texts)
                        && serviceConnected
                        && !owner.isEmpty()
                        && (resultTransition == null || resultTransition.completed
                        || !resultTransition.pkg.equals(pkg)
                        || !resultTransition.owner.equals(owner))) {
                    String transitionOperation = PaymentOperationRegistry.begin(
                            owner, pkg, now, windowId, "", "");
                    resultTransition = new PaymentAction(
                            pkg, owner, now, true, windowId,
                            transitionOperation);
                }
                if (paymentAction != null) {
                    if (!freshAction(pkg, owner, now)
                            || PaymentScreenParser.blocksActiveAction(snapshot.texts)
                            || !candidate
                            && !paymentJourney(snapshot.texts)) {
                        paymentAction = null;
                    } else if (paymentJourney(snapshot.texts)) {
                        paymentAction.ready = true;
                    }
                }
                PendingFlow pendingFlow = paymentFlows.get(scene);
                if (!freshFlow(pendingFlow, owner, now)
                        || !paymentJourney(snapshot.texts)) {
                    paymentFlows.remove(scene);
                }
                visibleScenes.remove(scene);
                if (!candidate || PaymentScreenParser.isHistoryOrSummary(snapshot.texts)) {
                    leaveResultVisit(owner);
                }
                if (!candidate) {
                    forgetUnprovenObservations(scene);
                }
                // The reason reported is incomplete first, then unrecognized for payment-like
                // screens, else no payment marker.
                recordScanRejection(scene, snapshot.incomplete
                        ? "screen_incomplete"
                        : candidate
                        ? "unrecognized_screen" : "no_payment_marker", now);
                return;
            }
            // This observation time is part of both the identity key and the fingerprint.
            long observedTimeMillis = result.observedTimeMillis;
            lastScanRejectionReason = "";

            PendingFlow flow = paymentFlows.get(scene);
            String channel = WECHAT.equals(pkg) ? "WECHAT" : "ALIPAY";
            String accountHint = extractAccountHint(snapshot.texts, channel);
            // A completed flow that sees the same receipt-less expense again, with no new
            // evidence, is taken as the same result page still showing. It clears the empty-frame
            // clock and emits nothing.
            if (flow != null && flow.completed && !flow.expired && result.receiptId.isEmpty()
                    && "EXPENSE".equals(result.kind) && flow.owner.equals(owner)
                    && flow.amount.equals(result.amount)
                    && (flow.merchant.isEmpty() || result.observedMerchant.isEmpty()
                    || flow.merchant.equals(result.observedMerchant))
                    && !PaymentOperationRegistry.hasNewResultEvidence(
                    owner, pkg, now, windowId, result, accountHint)
                    && !PaymentScreenParser.isHistoryOrSummary(snapshot.texts)) {
                flow.firstEmptyFrameAt = -1L;
                return;
            }
            if (freshFlow(flow, owner, now) && flow.amount.equals(result.amount)
                    && !PaymentScreenParser.isHistoryOrSummary(snapshot.texts)
                    && (flow.merchant.isEmpty()
                    || result.observedMerchant.isEmpty()
                    || flow.merchant.equals(result.observedMerchant))) {
                // The flow's merchant is shown only if it was explicit or matches what the result
                // page shows. Otherwise a generic channel label is used.
                String displayMerchant = flow.merchantExplicit
                        || !flow.merchant.isEmpty()
                        && flow.merchant.equals(result.observedMerchant)
                        ? flow.merchant
                        : (WECHAT.equals(pkg) ? "微信支付" : "支付宝支付");
                result = result.withFreshFlow(flow.id, displayMerchant, now);
            }
            if (result.activeProof.equals("RESULT_PAGE")
                    && freshAction(pkg, owner, now)
                    && paymentAction.ready) {
                result = result.withActiveAction(paymentAction.id, now);
            }
            if (result.activeProof.equals("RESULT_PAGE")
                    && freshTransition(pkg, owner, now)) {
                result = result.withActiveTransition(resultTransition.id, now);
            }
            // An unresolved payment flow is sent to review when it is a result page with usable
            // active evidence, or when nothing else has already flagged it.
            if (result.paymentFlow.equals("UNKNOWN")
                    && (result.activeProof.equals("RESULT_PAGE")
                    && result.canUseActiveEvidence() || !result.requiresReview)) {
                result = result.requiringReview("missing_active_evidence");
            }
            // An automatic debit consumes neither the click nor the transition as proof, so both
            // are dropped and cannot attach to a later result.
            if (result.paymentFlow.equals("AUTO_DEBIT")) {
                paymentAction = null;
                resultTransition = null;
            }
            if (snapshot.incomplete) {
                result = result.requiringReview("screen_incomplete");
            }
            if (owner.isEmpty() && result.paymentFlow.equals(
                    "ACTIVE")) {
                result = result.requiringReview("missing_capture_owner");
            }
            String operationReference =
                    PaymentOperationRegistry.referenceForCapture(
                            owner, pkg, now, windowId, result, accountHint);
            String fundingHint = PaymentOperationRegistry.fundingForCapture(
                    operationReference, owner, pkg, now, accountHint);
            String identityKey = "";
            if (!owner.isEmpty()
                    && result.receiptId.isEmpty()
                    && (!result.requiresReview
                    && result.paymentFlow.equals(
                    "ACTIVE")
                    || result.activeProof.equals(
                    "RESULT_PAGE")
                    && result.reviewReason.equals(
                    "missing_active_evidence"))) {
                // The key covers only receipt-less results with an owner that are either confirmed
                // ACTIVE or a result page still waiting for active evidence. It ties later
                // sightings of the same page to one stored active result.
                identityKey = sha256(new JSONArray()
                        .put(result.kind)
                        .put(result.amount)
                        .put(result.merchant)
                        .put(fundingHint)
                        .put(observedTimeMillis)
                        .put(result.receiptId)
                        .toString());
            }
            String retainedActiveEventId = "";
            if (!identityKey.isEmpty()) {
                // A different identity key means the previous result page was left.
                if (!currentResultKey.isEmpty()
                        && !currentResultKey.equals(identityKey)) {
                    leaveResultVisit(owner);
                }
                // Only receipt-less result-page or transition proofs are checked against the
                // stored active result.
                if ((result.activeProof.equals(
                        "RESULT_PAGE")
                        || result.activeProof.equals(
                        "RESULT_TRANSITION"))
                        && result.receiptId.isEmpty()) {
                    CapturedEventStore.ActiveResultRecord activeResult =
                            persistedActiveResult(
                                    "A11Y_" + channel,
                                    identityKey,
                                    owner);
                    if (activeResult != null && activeResult.visible
                            && activeResult.windowId == windowId) {
                        currentResultKey = identityKey;
                        invalidatedResultOwner = "";
                        // The same result is still visible in this window and was already stored.
                        // It is re-emitted only when this scene's observations still map to that
                        // event id, and then it reuses the stored id rather than creating a new
                        // event.
                        if (!observationIds.containsValue(activeResult.eventId)) {
                            // Already recorded and not tracked by this scene's observations.
                            return;
                        }
                        retainedActiveEventId = activeResult.eventId;
                    } else if (activeResult != null) {
                        result = result.requiringReview(
                                "possible_repeated_result");
                    }
                }
                currentResultKey = identityKey;
                invalidatedResultOwner = "";
            } else {
                leaveResultVisit(owner);
            }
            String fingerprint = sha256(new JSONArray()
                    .put(result.kind)
                    .put(result.amount)
                    .put(result.merchant)
                    .put(result.observedMerchant)
                    .put(result.receiptId)
                    .put(observedTimeMillis)
                    .put(result.requiresReview)
                    .put(result.reviewReason)
                    .put(fundingHint)
                    .put(result.stableIdentity())
                    .put(result.paymentFlow)
                    .put(result.activeProof)
                    .put(operationReference)
                    .toString());
            // An identical fingerprint already emitted for this scene is not sent again. Any
            // change in the hashed fields, including review state or operation reference, produces
            // a new emission.
            if (fingerprint.equals(visibleScenes.get(scene))) {
                return;
            }
            // The caches are cleared wholesale once they exceed their size, so they hold at most 9
            // scenes and 33 observations.
            if (visibleScenes.size() > 8) {
                visibleScenes.clear();
            }
            String observationKey = scene + "|" + fingerprint;
            if (observationIds.size() > 32) {
                observationIds.clear();
            }
            String stableIdentity = result.stableIdentity();
            // A stable identity gives a deterministic id, so re-captures of the same screen share
            // one event id. Without one, a random id is cached per scene and fingerprint, and
            // repeat scans of an unchanged observation reuse it until the cache is cleared.
            String stableId = stableIdentity.isEmpty()
                    ? observationIds.computeIfAbsent(
                    observationKey, ignored -> UUID.randomUUID().toString())
                    : sha256("SCREEN|" + pkg + "|" + stableIdentity);
            if (!retainedActiveEventId.isEmpty()) {
                observationIds.put(observationKey, retainedActiveEventId);
            }
            String sourceEventId = retainedActiveEventId.isEmpty()
                    ? stableId : retainedActiveEventId;
            if (emitTransaction(pkg, result, fundingHint, sourceEventId,
                    owner, identityKey, windowId, operationReference)) {
                // The newly used cached id is retained only when it came from the observation
                // cache. Other cached ids for this scene are forgotten, so a later change gets a
                // fresh id.
                forgetOtherUnprovenObservations(scene, stableIdentity.isEmpty()
                        ? observationKey : "");
                visibleScenes.put(scene, fingerprint);
                // Flows and actions are marked complete only by results that need no review.
                // Actions and transitions also require an ACTIVE flow.
                if (!result.requiresReview) {
                    if (flow != null) {
                        flow.completed = true;
                        flow.expired = false;
                        flow.firstEmptyFrameAt = -1L;
                    }
                    if (paymentAction != null && result.paymentFlow.equals(
                            "ACTIVE")) {
                        paymentAction.completed = true;
                    }
                    if (resultTransition != null && result.paymentFlow.equals(
                            "ACTIVE")) {
                        resultTransition.completed = true;
                    }
                }
            }
        } catch (Throwable ignored) {
            recordScanRejection(pkg + "|" + windowId, "capture_failed", now);
        }
    }

    static ScreenSnapshot visibleScreen(
            String pkg, int windowId, AccessibilityNodeInfo source,
            AccessibilityNodeInfo root) {
        if (!screenOwnershipFailure(pkg, windowId, source, root).isEmpty()) {
            return null;
        }
        return readVisibleRoot(pkg, windowId, root);
    }

    private static String screenOwnershipFailure(
            String pkg, int windowId, AccessibilityNodeInfo source,
            AccessibilityNodeInfo root) {
        if (root == null) {
            return "root_unavailable";
        }
        try {
            // Checks run in order: watched package, non-negative window id, matching root package
            // and window, then root visibility. A null source passes on the root checks alone.
            if (!WECHAT.equals(pkg) && !ALIPAY.equals(pkg)
                    || windowId < 0
                    || root.getPackageName() == null
                    || !pkg.contentEquals(root.getPackageName())
                    || root.getWindowId() != windowId) {
                return "window_mismatch";
            }
            if (!root.isVisibleToUser()) {
                return "root_not_visible";
            }
            if (source == null) {
                return "";
            }
        } catch (RuntimeException ignored) {
            return "root_unavailable";
        }
        try {
            CharSequence sourcePackage = source.getPackageName();
            // A source with no package name is accepted, but its window id must still match.
            if (sourcePackage != null
                    && !pkg.contentEquals(sourcePackage)) {
                return "window_mismatch";
            }
            if (source.getWindowId() != windowId) {
                return "window_mismatch";
            }
        } catch (RuntimeException ignored) {
            // The root checks above already passed.
        }
        return "";
    }

    private static ScreenSnapshot readVisibleRoot(
            String pkg, int windowId, AccessibilityNodeInfo root) {
        List<String> texts = new ArrayList<>();
        boolean[] truncated = new boolean[]{false};
        collectVisibleTexts(root, pkg, windowId, texts,
                new LinkedHashSet<>(), new int[]{0}, 0, truncated);
        // A screen with no text yields null, and truncation marks the snapshot incomplete.
        return texts.isEmpty() ? null
                : new ScreenSnapshot(texts, truncated[0]);
    }

    private static boolean sameNodeWindow(
            AccessibilityNodeInfo node, String pkg, int windowId) {
        return node.isVisibleToUser()
                && node.getPackageName() != null
                && pkg.contentEquals(node.getPackageName())
                && node.getWindowId() == windowId;
    }

    /**
     * Unlike sameNodeWindow, a missing package name is tolerated here.
     */
    private static boolean sameDescendantWindow(
            AccessibilityNodeInfo node, String pkg, int windowId) {
        return node.isVisibleToUser() && node.getWindowId() == windowId
                && (node.getPackageName() == null
                || pkg.contentEquals(node.getPackageName()));
    }

    private static void collectVisibleTexts(
            AccessibilityNodeInfo node, String pkg, int windowId,
            List<String> result, Set<String> valueSet, int[] visited,
            int depth, boolean[] truncated) {
        if (node == null) {
            return;
        }
        // visited is shared across the whole recursion. The 513th node, or a depth past MAX_DEPTH,
        // marks the snapshot incomplete.
        if (++visited[0] > MAX_NODES || depth > MAX_DEPTH) {
            truncated[0] = true;
            return;
        }
        // Invisible nodes are skipped without marking truncation. A visible node from another
        // window or package does mark it.
        if (!node.isVisibleToUser()) {
            return;
        }
        if (!sameDescendantWindow(node, pkg, windowId)) {
            truncated[0] = true;
            return;
        }
        CharSequence text = node.getText();
        CharSequence description = node.getContentDescription();
        Set<String> nodeTexts = new LinkedHashSet<>();
        for (CharSequence value : new CharSequence[]{text, description}) {
            // Blank values are skipped, and text and description are deduplicated within one node.
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            // Text over MAX_TEXT_LENGTH is cut to that many characters and marks the snapshot
            // incomplete.
            if (value.length() > MAX_TEXT_LENGTH) {
                truncated[0] = true;
            }
            String bounded = value.toString()
                    .substring(0, Math.min(value.length(), MAX_TEXT_LENGTH)).trim();
            if (!nodeTexts.add(bounded)) {
                continue;
            }
            // Amount fragments (all digits, a decimal part, a currency sign, or CNY/RMB) are kept
            // every time they appear, while other text is kept once per screen. An amount split
            // across nodes, such as "12" then ".50", or the same "¥" shown twice, keeps every
            // piece in order.
            boolean currency = bounded.matches("(?i)[0-9]+|\\.[0-9]*|[¥￥]|CNY|RMB");
            if (currency || valueSet.add(bounded)) {
                result.add(bounded);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            if (visited[0] >= MAX_NODES) {
                truncated[0] = true;
                return;
            }
            collectVisibleTexts(
                    node.getChild(i), pkg, windowId, result, valueSet, visited,
                    depth + 1, truncated);
        }
    }

    /**
     * The accountHint parameter receives fundingHint from scan. Any non-numeric amount throws
     * inside the try and is reported as capture_failed.
     */
    private boolean emitTransaction(String pkg, PaymentScreenParser.Result result,
                                    String accountHint, String sourceEventId,
                                    String captureOwner, String activeResultKey,
                                    int windowId, String operationReference) {
        final String channel;
        try {
            BigDecimal minimum = settingsPrefs == null ? new BigDecimal("0.10")
                    : new BigDecimal(Float.toString(
                    settingsPrefs.getFloat("min_amount", 0.1f)));
            if (new BigDecimal(result.amount).compareTo(minimum) < 0) {
                AutomationDiagnostics.screenRejected(this, "below_minimum");
                return false;
            }
            channel = WECHAT.equals(pkg) ? "WECHAT" : "ALIPAY";
            JSONObject candidate = new JSONObject();
            candidate.put("source_package", "A11Y_" + channel);
            candidate.put("source_event_id", sourceEventId);
            candidate.put("amount", result.amount);
            candidate.put("merchant", result.merchant);
            candidate.put("occurred_at_epoch_ms", result.occurredAtMillis);
            candidate.put("payment_channel", channel);
            candidate.put("kind", result.kind);
            candidate.put("account_hint", accountHint);
            candidate.put("currency", "CNY");
            candidate.put("capture_method", "SCREEN");
            candidate.put("requires_review", result.requiresReview);
            candidate.put("review_reason",
                    result.requiresReview ? result.reviewReason : "");
            candidate.put("payment_flow", result.paymentFlow);
            candidate.put("active_proof", result.activeProof);
            candidate.put("payment_reference", result.receiptId);
            candidate.put("operation_reference", operationReference);
            if (!activeResultKey.isEmpty()) {
                candidate.put("active_result_key", activeResultKey);
                candidate.put("active_result_window_id", windowId);
            }
            // The store only accepts the capture for the owner it was observed under.
            expectedCaptureOwner = captureOwner;
            // The owner field is set only for the duration of the store call and is cleared even
            // if that call throws.
            try {
                if (!persistCaptured(candidate)) {
                    AutomationDiagnostics.screenRejected(
                            this, "capture_failed");
                    return false;
                }
            } finally {
                expectedCaptureOwner = null;
            }
            long provenCommittedAt = captureTimeMillis();
            PaymentOperationRegistry.committed(
                    operationReference, captureOwner, pkg,
                    provenCommittedAt, windowId, result, accountHint);
            Intent candidateIntent = new Intent(BillMateNotificationListenerService.ACTION_CANDIDATE);
            // Setting the package limits delivery to this app's own receivers.
            candidateIntent.setPackage(getPackageName());
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_SOURCE_PACKAGE,
                    "A11Y_" + channel);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_SOURCE_EVENT_ID, sourceEventId);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_AMOUNT, result.amount);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_MERCHANT, result.merchant);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_OCCURRED_AT,
                    result.occurredAtMillis);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_CHANNEL,
                    channel);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_KIND, result.kind);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_ACCOUNT_HINT, accountHint);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_CAPTURE_METHOD, "SCREEN");
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_REQUIRES_REVIEW,
                    result.requiresReview);
            candidateIntent.putExtra(BillMateNotificationListenerService.EXTRA_REVIEW_REASON,
                    result.requiresReview ? result.reviewReason : "");
            // Returning false leaves visibleScenes unchanged, so the next scan of the same screen
            // goes through the store and broadcast again.
            try {
                publishCaptured(candidateIntent);
            } catch (RuntimeException ignored) {
                AutomationDiagnostics.screenRejected(this, "broadcast_failed");
                return false;
            }
            AutomationDiagnostics.screenCaptured(this);
            return true;
        } catch (Exception ignored) {
            AutomationDiagnostics.screenRejected(this, "capture_failed");
            return false;
        }
    }

    /**
     * Texts are joined with newlines before extraction.
     */
    private String extractAccountHint(List<String> texts, String channel) {
        return PaymentFundingAccount.extract(String.join("\n", texts),
                channel);
    }

    private static boolean isTransientSystemOverlay(String pkg) {
        if (pkg == null) {
            return false;
        }
        // The match is a case-insensitive substring test, and null is not an overlay.
        String normalized = pkg.toLowerCase(Locale.ROOT);
        return normalized.equals("android")
                || normalized.equals("com.android.systemui")
                || normalized.contains("inputmethod")
                || normalized.contains("biometric")
                || normalized.contains("soter")
                || normalized.contains("fingerprint")
                || normalized.contains("securitycenter")
                || normalized.contains("permissioncontroller");
    }

    static final class ScreenSnapshot {
        final List<String> texts;
        final boolean incomplete;

        ScreenSnapshot(List<String> texts, boolean incomplete) {
            // The snapshot keeps its own copy that cannot be modified.
            this.texts = Collections.unmodifiableList(new ArrayList<>(texts));
            this.incomplete = incomplete;
        }
    }

    private static final class PendingFlow {
        final String id;
        final String amount;
        String merchant;
        boolean merchantExplicit;
        final long observedAt;
        final String owner;
        boolean completed;
        boolean expired;
        int windowTransitions;
        /**
         * A value of -1 means no empty frame has been seen since the last real content.
         */
        long firstEmptyFrameAt = -1L;

        PendingFlow(PaymentScreenParser.Checkout checkout, long observedAt,
                    String owner,
                    String operationId) {
            this.id = operationId;
            this.amount = checkout.amount;
            this.merchant = checkout.merchant;
            this.merchantExplicit = checkout.explicitMerchant;
            this.observedAt = observedAt;
            this.owner = owner;
        }
    }

    private static final class PaymentAction {
        final String id;
        final String pkg;
        final String owner;
        final long at;
        boolean ready;
        boolean completed;
        int windowId;
        /**
         * This counts window switches since the click and is capped by changeScene.
         */
        int transitions;

        PaymentAction(String pkg, String owner, long clickedAt, boolean ready,
                      int windowId, String operationId) {
            this.id = operationId;
            this.pkg = pkg;
            this.owner = owner;
            this.at = clickedAt;
            this.ready = ready;
            this.windowId = windowId;
        }
    }

    /**
     * The result is 64 lowercase hex characters. A failure throws IllegalStateException, which
     * scan reports as capture_failed.
     */
    private static String sha256(String raw) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                output.append(String.format(Locale.ROOT, "%02x", value));
            }
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Capture identity unavailable", error);
        }
    }
}
