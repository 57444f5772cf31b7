/*
 * Listens to status-bar notifications from supported payment and bank packages, turns each
 * accepted one into a captured event, and announces it with a package-local broadcast. Every
 * notification, whether newly posted or replayed when the listener connects, goes through
 * processNotification into collectNotification. That method filters by package and settings, then
 * parses with either the bank or the payment parser. It derives the merchant, account hint, review
 * flag and a SHA-256 event id, applies the minimum amount and duplicate checks, persists through
 * CapturedEventStore, remembers the id and broadcasts. Two SharedPreferences files opened in
 * onCreate hold the shared state: one for recently seen ids and one for capture settings.
 */
package com.talvofen.billmate.automation;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class BillMateNotificationListenerService extends NotificationListenerService {
    public static final String ACTION_CANDIDATE = "com.talvofen.billmate.AUTOMATION_CANDIDATE";
    public static final String PREF_EVENTS = "automation_events";
    public static final String PREF_OUTBOX = "automation_outbox";
    public static final String KEY_OUTBOX_QUEUE = "outbox_queue";
    public static final String PREF_SETTINGS = "automation_settings";
    /**
     * Each EXTRA_ key has two uses: it is a key in the JSON event written by persistToOutbox and
     * an intent extra name in the broadcast. Renaming one changes both the stored record and the
     * broadcast.
     */
    public static final String EXTRA_SOURCE_PACKAGE = "source_package";
    public static final String EXTRA_SOURCE_EVENT_ID = "source_event_id";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_MERCHANT = "merchant";
    public static final String EXTRA_OCCURRED_AT = "occurred_at_epoch_ms";
    public static final String EXTRA_CHANNEL = "payment_channel";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_CAPTURE_METHOD = "capture_method";
    public static final String EXTRA_ACCOUNT_HINT = "account_hint";
    public static final String EXTRA_CAPTURE_USER = "capture_user_id";
    public static final String EXTRA_CAPTURE_BOOK = "capture_book_id";
    public static final String EXTRA_REQUIRES_REVIEW = "requires_review";
    public static final String EXTRA_REVIEW_REASON = "review_reason";
    /**
     * This caps the ids kept by remember. Duplicates that fall out of this window are still caught
     * by the CapturedEventStore lookup in collectNotification.
     */
    private static final int MAX_SEEN = 256;

    private SharedPreferences seenEvents;
    private SharedPreferences settingsPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both preferences are assigned together here. Before onCreate runs, collectNotification
        // returns early on its null seenEvents check.
        seenEvents = getSharedPreferences(PREF_EVENTS, MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(PREF_SETTINGS, MODE_PRIVATE);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        AutomationDiagnostics.setNotificationConnected(this, true);
        try {
            // Notifications already showing when the listener binds are replayed with recovered
            // set to true. On the payment path this forces review with reason listener_recovered,
            // and the bank parser receives the same flag.
            StatusBarNotification[] active = getActiveNotifications();
            if (active == null) return;
            for (StatusBarNotification sbn : active) {
                processNotification(sbn, true);
            }
        } catch (Exception ignored) {
            // Failures inside one notification are absorbed by processNotification, so one bad
            // entry does not stop the loop. This catch is reached only when fetching or iterating
            // the active list itself fails.
            AutomationDiagnostics.rejected(this, "active_scan_failed");
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        AutomationDiagnostics.setNotificationConnected(this, false);
        // A rebind is asked for immediately. requestReconnect quietly returns false if listener
        // access has been revoked.
        requestReconnect(this);
    }

    @Override
    public void onDestroy() {
        AutomationDiagnostics.setNotificationConnected(this, false);
        super.onDestroy();
    }

    /**
     * Returns true only when this package is among the enabled listener packages and the rebind
     * request raised nothing. Any exception yields false instead of propagating.
     */
    public static boolean requestReconnect(Context context) {
        try {
            if (!NotificationManagerCompat.getEnabledListenerPackages(context)
                    .contains(context.getPackageName())) return false;
            NotificationListenerService.requestRebind(new android.content.ComponentName(
                    context, BillMateNotificationListenerService.class));
            AutomationDiagnostics.rebindRequested(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        processNotification(sbn, false);
    }

    void processNotification(StatusBarNotification sbn, boolean recovered) {
        processNotification(sbn, recovered, System.currentTimeMillis());
    }

    /**
     * The current time is a parameter, so the delay check can be driven with a fixed clock. Any
     * exception, such as a non-numeric amount reaching new BigDecimal, is reported as
     * malformed_notification instead of escaping the listener callback.
     */
    void processNotification(StatusBarNotification sbn, boolean recovered, long nowMillis) {
        try {
            collectNotification(sbn, recovered, nowMillis);
        } catch (Exception ignored) {
            reject("malformed_notification");
        }
    }

    private void collectNotification(StatusBarNotification sbn, boolean recovered, long nowMillis) {
        // seenEvents is null until onCreate has run.
        if (sbn == null || seenEvents == null) return;
        String source = sbn.getPackageName();
        // Unsupported packages return silently, before the diagnostics counter is bumped, so only
        // supported sources are counted. Bank packages must also pass this check to reach the bank
        // branch.
        if (!PaymentNotificationParser.supportedPackage(source)) return;
        AutomationDiagnostics.notification(this);
        Notification notification = sbn.getNotification();
        if (notification == null || notification.extras == null) {
            reject("empty_notification");
            return;
        }
        // Both switches default to true, so capture is on when no settings have been saved.
        if (!settingsPrefs.getBoolean("master_enabled", true)
                || !settingsPrefs.getBoolean("engine_notification", true)) {
            reject("disabled");
            return;
        }

        android.os.Bundle extras = notification.extras;
        String title = safeText(extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = notificationText(notification);
        long postedAt = sbn.getPostTime();
        boolean bankSource = BankNotificationParser.supportedPackage(source);

        String amount, kind;
        String merchant, accountHint;
        String paymentFlow, activeProof, eventId;
        String channel;
        long occurredAt;
        boolean review;
        String reviewReason;

        if (bankSource) {
            // The group-summary flag and the group-conversation extra let the parser reject
            // summaries and chats. The bank parser also gets both clocks and recovered, and
            // decides review and occurrence time itself.
            BankNotificationParser.Result bank = BankNotificationParser.parse(
                    source,
                    title,
                    text,
                    (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0,
                    extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false),
                    postedAt,
                    nowMillis,
                    recovered
            );
            if (!bank.accepted()) {
                reject(bank.rejection);
                return;
            }
            amount = bank.amount;
            kind = bank.kind;
            channel = "BANK";
            merchant = bank.merchant;
            accountHint = bank.accountHint;
            occurredAt = bank.occurredAtMillis;
            review = bank.requiresReview;
            reviewReason = bank.reviewReason;
            paymentFlow = "BANK";
            // activeProof drops to NONE whenever review is required.
            activeProof = review ? "NONE" : "BANK_NOTIFICATION";
            // The bank identity joins the hash, so two bank events with the same key, time, kind,
            // amount and merchant can still get different ids.
            eventId = sha256(source + "|" + sbn.getKey() + "|" + postedAt + "|" + kind
                    + "|" + amount + "|" + merchant + "|" + bank.identity);
        } else {
            PaymentNotificationParser.Result result = PaymentNotificationParser.parse(
                    source, title, text,
                    (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0,
                    extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false));
            if (!result.accepted()) {
                reject(result.rejection);
                return;
            }
            amount = result.amount;
            channel = result.channel;
            kind = result.kind;
            // merchantFrom is used only on this path; bank merchants come from the bank parser.
            merchant = merchantFrom(title, text, channel);
            // The id hashes the notification key and post time together with the parsed values. A
            // repost with the same post time and content therefore gets the same id and is
            // rejected below as a duplicate.
            eventId = sha256(source + "|" + sbn.getKey() + "|" + postedAt + "|" + kind
                    + "|" + amount + "|" + merchant);
            accountHint = extractAccountHint(title + "\n" + text, channel);
            // Example: nowMillis 1000000 and postedAt 820000 differ by 180000 ms, which is above
            // the 120000 ms window, so review is true with reason delayed_notification. The
            // absolute value also flags post times in the future, and recovered takes precedence
            // for the reason.
            review = recovered
                    || postedAt <= 0
                    || Math.abs(nowMillis - postedAt) > 120000L;
            reviewReason = recovered
                    ? "listener_recovered"
                    : review ? "delayed_notification" : "";
            occurredAt = postedAt;
            paymentFlow = result.paymentFlow;
            activeProof = review ? "NONE" : "PAYMENT_NOTIFICATION";
        }

        // Channel switches can only be checked after parsing, because the channel is known only
        // then; each switch defaults to on.
        if (("WECHAT".equals(channel) && !settingsPrefs.getBoolean("channel_wechat", true))
                || ("ALIPAY".equals(channel) && !settingsPrefs.getBoolean("channel_alipay", true))
                || ("BANK".equals(channel) && !settingsPrefs.getBoolean("channel_bank", true))) {
            reject("disabled");
            return;
        }
        // An unset, negative, NaN or infinite minimum falls back to 0.1.
        float minimum = settingsPrefs.getFloat("min_amount", 0.1f);
        if (!Float.isFinite(minimum) || minimum < 0f) {
            minimum = 0.1f;
        }
        // amount must be a plain decimal string; anything else throws and ends up as
        // malformed_notification.
        BigDecimal measuredAmount = new BigDecimal(amount);
        // Float.toString gives the short decimal form, so 0.1f becomes BigDecimal 0.1 and an
        // amount of 0.10 compares equal and passes. Building from the float value would give
        // 0.100000001490116…, and 0.10 would then be rejected.
        BigDecimal configuredMinimum = new BigDecimal(Float.toString(minimum));
        if (measuredAmount.compareTo(configuredMinimum) < 0) {
            reject("below_minimum");
            return;
        }

        // References are computed only for payment apps; bank events store empty strings for both.
        String paymentReference = bankSource
                ? "" : PaymentScreenParser.paymentReference(title + "\n" + text, kind);
        String operationReference = bankSource
                ? "" : PaymentOperationRegistry.notificationReference(
                        CapturedEventStore.get(this).captureContextKey(), source,
                        nowMillis, postedAt, eventId, amount, merchant, accountHint,
                        paymentReference, paymentFlow, recovered);
        // For expenses the registry may replace the parsed account hint, using the operation
        // reference and capture context. Other kinds keep the hint taken from the text.
        if ("EXPENSE".equals(kind)) {
            accountHint = PaymentOperationRegistry.fundingForCapture(operationReference,
                    CapturedEventStore.get(this).captureContextKey(), source, nowMillis, accountHint);
        }

        // The seen set is a quick local check. The store lookup also covers ids that remember has
        // trimmed from that set.
        Set<String> seen = seenEvents.getStringSet("ids", Collections.emptySet());
        if ((seen != null && seen.contains(eventId))
                || CapturedEventStore.get(this).getCapturedEvent(source, eventId) != null) {
            reject("duplicate_event");
            return;
        }
        JSONObject persisted = persistToOutbox(
                source,
                eventId,
                amount,
                merchant,
                occurredAt,
                channel,
                kind,
                accountHint,
                review,
                reviewReason,
                paymentFlow,
                activeProof,
                paymentReference,
                operationReference
        );
        // On failure the id is not remembered, so the same notification can still be captured if
        // it is posted again.
        if (persisted == null) {
            reject("capture_failed");
            return;
        }
        // The id is remembered only once the event has been persisted.
        remember(eventId);
        AutomationDiagnostics.captured(this);

        // The broadcast is limited to this app's package and carries only the source and event id.
        // The full event is held by CapturedEventStore under that pair, as persistToOutbox
        // confirms by reading it back.
        Intent intent = new Intent(ACTION_CANDIDATE).setPackage(getPackageName());
        intent.putExtra(EXTRA_SOURCE_PACKAGE, source);
        intent.putExtra(EXTRA_SOURCE_EVENT_ID, eventId);
        sendBroadcast(intent);
    }

    private void reject(String reason) {
        AutomationDiagnostics.rejected(this, reason);
    }

    /**
     * Text, big text, sub text, the inbox lines and the ticker are joined, each followed by a
     * newline, so repeated content can appear twice. The last EXTRA_MESSAGES entry is read only
     * when all of these are blank, and only if that entry is a Bundle.
     */
    private static String notificationText(Notification notification) {
        android.os.Bundle extras = notification.extras;
        StringBuilder builder = new StringBuilder();
        appendText(builder, extras.getCharSequence(Notification.EXTRA_TEXT));
        appendText(builder, extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        appendText(builder, extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) {
            // At most the first 12 inbox lines are read.
            for (int index = 0; index < Math.min(lines.length, 12); index++) {
                appendText(builder, lines[index]);
            }
        }
        appendText(builder, notification.tickerText);
        if (builder.toString().trim().isEmpty()) {
            android.os.Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null && messages.length > 0
                    && messages[messages.length - 1] instanceof android.os.Bundle) {
                android.os.Bundle message = (android.os.Bundle) messages[messages.length - 1];
                appendText(builder, message.getCharSequence("text"));
            }
        }
        return builder.toString().trim();
    }

    private static void appendText(StringBuilder builder, CharSequence value) {
        // Each value is cut to the room left under 8192 characters, and once that length is
        // reached further values are skipped. The newline can push the length one past the limit:
        // at 8190, a 10-character value adds 2 characters and then a newline, giving 8193.
        if (value != null && builder.length() < 8 * 1024) {
            builder.append(value, 0, Math.min(value.length(), 8 * 1024 - builder.length()))
                    .append('\n');
        }
    }

    private JSONObject persistToOutbox(
            String sourcePackage, String eventId, String amount, String merchant,
            long occurredAt, String channel, String kind, String accountHint,
            boolean requiresReview, String reviewReason, String paymentFlow,
            String activeProof, String paymentReference, String operationReference) {
        // The record is flat, with currency fixed to CNY and capture method NOTIFICATION. It
        // returns the event as read back from the store. A false from capture, or any exception
        // (which is passed to warn), gives null, and the caller reports that as capture_failed.
        try {
            JSONObject event = new JSONObject();
            event.put(EXTRA_SOURCE_PACKAGE, sourcePackage);
            event.put(EXTRA_SOURCE_EVENT_ID, eventId);
            event.put(EXTRA_AMOUNT, amount);
            event.put(EXTRA_MERCHANT, merchant);
            event.put(EXTRA_OCCURRED_AT, occurredAt);
            event.put(EXTRA_CHANNEL, channel);
            event.put(EXTRA_KIND, kind);
            event.put(EXTRA_ACCOUNT_HINT, accountHint);
            event.put("currency", "CNY");
            event.put(EXTRA_CAPTURE_METHOD, "NOTIFICATION");
            event.put(EXTRA_REQUIRES_REVIEW, requiresReview);
            event.put(EXTRA_REVIEW_REASON, reviewReason);
            event.put("payment_flow", paymentFlow);
            event.put("active_proof", activeProof);
            event.put("payment_reference", paymentReference);
            event.put("operation_reference", operationReference);
            CapturedEventStore store = CapturedEventStore.get(this);
            if (!store.capture(event)) return null;
            return store.getCapturedEvent(sourcePackage, eventId);
        } catch (Exception caught) {
            CapturedEventStore.get(this).warn(caught);
            return null;
        }
    }

    private static String extractAccountHint(String text, String channel) {
        // Title and text are passed in joined by a newline, so hints in either one are found.
        return PaymentFundingAccount.extract(text, channel);
    }

    private void remember(String eventId) {
        // The stored set is copied before adding, because the set returned by getStringSet should
        // not be changed in place. Past 256 entries the ids are sorted as strings and the 256
        // greatest are kept; since ids are hex digests, they are chosen by value, not age. apply
        // writes asynchronously.
        Set<String> seen = new HashSet<>(seenEvents.getStringSet("ids", new HashSet<>()));
        seen.add(eventId);
        if (seen.size() > MAX_SEEN) {
            java.util.ArrayList<String> ordered = new java.util.ArrayList<>(seen);
            Collections.sort(ordered);
            seen = new HashSet<>(ordered.subList(ordered.size() - MAX_SEEN, ordered.size()));
        }
        seenEvents.edit().putStringSet("ids", seen).apply();
    }

    /**
     * These are result phrases marking a segment as status text rather than an item name.
     * containsAny matches them in the pipe-segment step of merchantFrom.
     */
    private static final String[] SUCCESS_MARKERS = {
        // 中文支付结果键词（微信/支付宝通知内容中常见的表达）
        "支付成功", "付款成功", "扣款成功", "收款成功", "交易成功",
        "退款成功", "退回到账", "收到转账", "转账到账", "已收款",
        "成功付款", "成功支付", "完成付款", "完成支付", "已付款",
        "已支付", "已扣款", "已扣费",
        "收银台支付", "微信支付凭证", "微信扣费凭证", "扣费凭证",
        "扣费成功", "自动扣费", "自动扣款",
        "乘车码", "免密支付", "免密扣款",
        "记账成功", "成功记账", "自动记账"
    };

    /**
     * Group 1 captures a bank or card label. Up to 8 characters that are not digits or line breaks
     * may follow, then optional opening brackets or the tail-number word, and group 2 captures
     * exactly four digits.
     */
    private static final Pattern BANK_CARD_WITH_DIGITS = Pattern.compile(
            "([\\u4e00-\\u9fa5]{2,10}(?:银行|农商|信用社|储蓄卡|信用卡|借记卡)"
            + "|(?:建行|工行|农行|中行|招行|交行|邮储|中信|光大|民生|浦发|平安|广发|兴业|华夏)"
            + "|(?:储蓄卡|信用卡|借记卡|银行卡))"
            + "[^0-9\\r\\n]{0,8}[\\uFF08\\(尾号]*([0-9]{4})[\\uFF09\\)]?"
    );
    private static final String[] KNOWN_BANKS = {
            "建设银行", "招商银行", "工商银行", "农业银行", "中国银行",
            "交通银行", "邮政储蓄", "邮储银行", "中信银行", "光大银行",
            "民生银行", "浦发银行", "平安银行", "广发银行", "兴业银行",
            "华夏银行", "北京银行", "上海银行", "江苏银行", "浙商银行",
            "宁波银行"
    };
    private static final String[] ACCOUNT_KEYWORDS = {
            "花呗", "余额宝", "零钱通", "微信零钱", "支付宝余额"
    };

    // 微信/支付宝的通用通知标题，不下定论是商户名
    private static final Set<String> GENERIC_TITLES = new HashSet<>(Arrays.asList(
            "微信支付", "微信支付凭证",
            "交易提醒", "支付宝通知", "支付宝", "支付助手", "服务提醒", "服务通知",
            "交易消息", "账单提醒", "动账提醒", "支付宝消息",
            "小米钱包", "小米智能助理", "智能助理",
            "记账助手", "自动记账", "动账助手", "智能记账"
    ));
    // 收款方模式：微信/支付宝通知文本中常见「你已向XX付款」模式
    private static final Pattern PAYEE_PATTERN = Pattern.compile(
            "(?:你已向|已向|向|给|付款给|转账给)(.+?)(?:成功付款|付款|转账|支付|扣款|\\s|[0-9])");
    // 消费场景模式：在/于xxx消费/买单/付款/支付
    private static final Pattern CONSUME_PATTERN = Pattern.compile(
            "(?:在|于)(.+?)(?:消费|买单|付款|支付)");

    /**
     * Sources are tried in order, stopping at the first non-empty result: a non-generic title, a
     * pipe segment, the payee pattern, the consume pattern, labelled payee lines, the first plain
     * line, the sanitized title, then a fixed fallback. The result is never empty and at most 60
     * characters.
     */
    private static String merchantFrom(String title, String text, String channel) {
        String merchant = title == null ? "" : title.trim();
        // A non-generic title is kept as it is and wins over every text-based step below.
        if (GENERIC_TITLES.contains(merchant)
                || merchant.contains("记账成功")
                || merchant.startsWith("您在支付宝记账")
                || merchant.startsWith("您在微信记账")) {
            merchant = "";
        }
        // 0. 从文本里抓竖线分隔的商品名（内容里反而最有价值）
        if (merchant.length() == 0 && text != null && text.contains("|")) {
            for (String line : text.split("\\r?\\n")) {
                if (line.contains("|")) {
                    String[] segments = line.split("\\|");
                    if (segments.length == 0) continue;
                    String seg = sanitizeMerchantName(segments[0].trim());
                    if (seg.length() > 0 && !containsAny(seg, SUCCESS_MARKERS)) {
                        merchant = seg;
                        break;
                    }
                }
            }
        }

        // 1. 从收款方模式提取
        if (merchant.length() == 0 && text != null) {
            java.util.regex.Matcher pm = PAYEE_PATTERN.matcher(text);
            // Example: 你已向便利店付款12.00元 gives group 1 便利店, because the lazy group stops at the first
            // 付款.
            if (pm.find()) {
                String payee = sanitizeMerchantName(pm.group(1));
                if (payee.length() > 0) merchant = payee;
            }
        }

        // 1.5 从「在XX消费/买单/付款」模式提取
        if (merchant.length() == 0 && text != null) {
            java.util.regex.Matcher cm = CONSUME_PATTERN.matcher(text);
            // Example: 在超市消费25元 yields 超市.
            if (cm.find()) {
                String label = sanitizeMerchantName(cm.group(1));
                if (label.length() > 0) merchant = label;
            }
        }

        // 2. 从收款方字段提取
        if (merchant.length() == 0 && text != null) {
            for (String line : text.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.length() == 0) continue;
                if (trimmed.contains("收款方：") || trimmed.contains("收款方:")
                        || trimmed.contains("收款方全称：") || trimmed.contains("收款方全称:")
                        || trimmed.contains("收款人：") || trimmed.contains("收款人:")
                        || trimmed.contains("商户：") || trimmed.contains("商户:")
                        || trimmed.contains("商品说明：") || trimmed.contains("商品说明:")) {
                    // Every label prefix is removed wherever it occurs on the line, in both the
                    // full-width and the ASCII colon form.
                    String label = trimmed.replace("收款方全称：", "")
                            .replace("收款方全称:", "")
                            .replace("收款方：", "")
                            .replace("收款方:", "")
                            .replace("收款人：", "")
                            .replace("收款人:", "")
                            .replace("商户：", "")
                            .replace("商户:", "")
                            .replace("商品说明：", "")
                            .replace("商品说明:", "")
                            .trim();
                    label = sanitizeMerchantName(label);
                    if (label.length() > 0) {
                        merchant = label;
                        break;
                    }
                }
            }
        }

        // 3. 从 text 中找可能是商户名的行
        if (merchant.length() == 0 && text != null) {
            String[] lines = text.split("\\r?\\n");
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.length() == 0) continue;
                // Lines holding amount symbols or payment words are skipped, so the first plain
                // descriptive line wins.
                if (trimmed.contains("元") || trimmed.contains("¥") || trimmed.contains("￥")) continue;
                if (trimmed.contains("成功") || trimmed.contains("支付") || trimmed.contains("付款")
                        || trimmed.contains("扣款")) continue;
                String label = sanitizeMerchantName(trimmed);
                if (label.length() > 0) {
                    merchant = label;
                    break;
                }
            }
        }

        // 4. 如果 title 像系统提示消息（如「交易提醒」），尝试从 title 本身提取有意义的品名
        //    （如推送标题为「麦当劳 支付成功」等）
        if (merchant.length() == 0 && title != null) {
            // 已知的通用提示词，不下定论
            String cleaned = sanitizeMerchantName(title);
            // Sanitizing strips surrounding quotes and brackets, so the generic set is checked
            // again on the cleaned title.
            if (cleaned.length() > 0 && !GENERIC_TITLES.contains(cleaned)) {
                merchant = cleaned;
            }
        }

        // 5. Final fallback — 都空了就按渠道兜底（保证分录一定记得出来）
        if (merchant.length() == 0) {
            // The fallback order is checkout or scan wording, then transfer wording, then a
            // channel default. Any channel other than WECHAT, compared ignoring case, gets 支付宝收银台.
            if (text != null && (text.contains("收银台") || text.contains("扫码"))) {
                merchant = "收银台支付";
            } else if (text != null && text.contains("转账")) {
                merchant = "转账付款";
            } else {
                merchant = "WECHAT".equalsIgnoreCase(channel)
                        ? "微信支付" : "支付宝收银台";
            }
        }

        // Clean and limit length
        merchant = merchant.replaceAll("[\\p{Cntrl}]", "").trim();
        // The limit is applied after control characters are removed and counts UTF-16 chars.
        if (merchant.length() > 60) merchant = merchant.substring(0, 60);
        return merchant;
    }

    // 清洗从文本中提取的疑似商户名：去标记/去尾随标点/拒弃明显的标题模式
    private static String sanitizeMerchantName(String raw) {
        // Empty is returned for null, for punctuation-only text, for generic titles, for
        // bookkeeping-result phrases and for anything mentioning a group or chat. Callers test the
        // length to fall through to the next step. \p{Punct} covers ASCII punctuation only, so
        // full-width punctuation alone is kept.
        if (raw == null) return "";
        // 去除控制字符
        String clean = raw.replaceAll("[\\p{Cntrl}]", "").trim();
        // 去除头尾的引号、括号和空白
        clean = clean.replaceAll("^[“\"'‘\\[\\(（【\\s]+", "")
                     .replaceAll("[”\"'’\\]\\)）】\\s]+$", "").trim();
        // 清除只含标点的行
        if (clean.matches("^[\\p{Punct}\\s]+$")) return "";
        // 排除通用标题
        if (GENERIC_TITLES.contains(clean)) return "";
        if (clean.contains("记账成功")
                || clean.startsWith("您在支付宝记账")
                || clean.startsWith("您在微信记账")) return "";
        // 排除群聊相关的名称
        if (clean.contains("群") || clean.contains("交流群") || clean.contains("聊天")) return "";
        return clean;
    }

    private static String safeText(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    private static boolean containsAny(String text, String[] markers) {
        if (text == null) return false;
        // Lowercasing with Locale.ROOT only affects Latin letters; Chinese markers compare
        // unchanged.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String marker : markers) {
            if (lower.contains(marker.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static String sha256(String value) {
        // Returns 64 lowercase hex digits. If the digest cannot be computed, it falls back to the
        // hex form of String.hashCode, which has at most 8 digits, so the two forms never produce
        // equal ids.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item));
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
