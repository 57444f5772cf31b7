/*
 * Sorts a payment-app notification into either an accepted Result (amount, channel, kind, payment
 * flow) or a rejection reason. parse applies its gates in a fixed order: the source package, bank
 * packages, group or app-generated flags, the title allow-list, summary and not-finished phrases,
 * then kind and completion detection. It then extracts the amount through a chain of fallback
 * patterns and finally picks the channel and flow. All lookup tables are static and never
 * modified, so calls share no changing state.
 */
package com.talvofen.billmate.automation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentNotificationParser {
    /**
     * A rejection of "" marks an accepted result; rejected results carry empty amount, channel and
     * kind, and the flow "UNKNOWN".
     */
    public static final class Result {
        public final String amount;
        public final String channel;
        public final String kind;
        public final String rejection;

        public final String paymentFlow;

        private Result(String amount, String channel, String kind, String rejection, String paymentFlow) {
            this.amount = amount;
            this.channel = channel;
            this.kind = kind;
            this.rejection = rejection;
            this.paymentFlow = paymentFlow;
        }

        /**
         * Relies on rejection never being null; parse only passes "" or a reason string.
         */
        public boolean accepted() {
            return rejection.isEmpty();
        }
    }
    /**
     * The lookarounds stop a match from starting or ending inside a longer number. In "12.345" no
     * part matches, because every candidate touches a neighbouring digit or dot, while "1,234.50"
     * is captured whole as group 1.
     */
    static final String NUMBER = "(?<![0-9.,])([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]{1,2})?)(?![0-9.,])";
    private static final Set<String> PACKAGES = new HashSet<>(Arrays.asList(
            "com.tencent.mm", "com.eg.android.AlipayGphone", "com.miui.tsmclient",
            "com.mipay.wallet", "com.xiaomi.wallet", "com.miui.personalassistant"));
    private static final Set<String> WECHAT_TITLES = new HashSet<>(Arrays.asList(
            "微信支付", "微信支付通知", "微信支付提醒", "微信支付助手", "微信交易提醒",
            "微信扣款通知", "微信支付凭证", "微信扣费凭证", "服务通知", "扣费服务", "腾讯乘车码", "乘车码"));
    private static final Set<String> ALIPAY_TITLES = new HashSet<>(Arrays.asList(
            "服务通知", "支付助手", "交易提醒", "交易消息", "支付成功", "付款成功",
            "交易成功", "扣款成功", "扣费成功", "支付通知", "付款通知", "扣款通知", "扣费通知"));
    private static final Pattern ACTUAL_AMOUNT = Pattern.compile(
            "(?:实付金额|实付|实际支付金额|实际支付|实际付款|实际扣款|实际扣费)\\s*[:：]?\\s*"
                    + "(?:人民币)?\\s*(?:[¥￥]|CNY|RMB)?\\s*" + NUMBER, Pattern.CASE_INSENSITIVE);
    private static final Pattern REFUND_AMOUNT = Pattern.compile(
            "(?:实际退款金额|实际退款|退款到账金额|退款金额|退回金额|退还金额|"
                    + "本次退款|已退金额|退款成功|退款已到账|退款到账|退回到账|已退款)\\s*[:：，,]?\\s*"
                    + "(?:人民币)?\\s*(?:[¥￥]|CNY|RMB)?\\s*" + NUMBER,
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LABELLED_AMOUNT = Pattern.compile(
            "(?:扣费金额|扣款金额|支付金额|付款金额|交易金额|收款金额|退款金额|到账金额|"
                    + "消费金额|支出金额|本次扣费|本次扣款|(?m:^\\s*金额))\\s*[:：]?\\s*"
                    + "(?:人民币)?\\s*(?:[¥￥]|CNY|RMB)?\\s*" + NUMBER, Pattern.CASE_INSENSITIVE);
    /**
     * Has two NUMBER groups, a currency prefix form and a 元/块 suffix form, so exactly one of group
     * 1 or group 2 is set per match.
     */
    private static final Pattern CURRENCY_AMOUNT = Pattern.compile(
            "(?:[¥￥]|CNY|RMB)\\s*" + NUMBER + "|" + NUMBER + "\\s*(?:元|块)",
            Pattern.CASE_INSENSITIVE);
    /**
     * These keyword arrays are matched as plain substrings of title plus text through contains.
     */
    private static final String[] FINISHED = {
            "支付成功", "付款成功", "扣款成功", "扣费成功", "交易成功", "成功付款",
            "成功支付", "完成付款", "完成支付", "已付款", "已支付", "已扣款", "已扣费"
    };
    private static final String[] RECEIPTS = {
            "微信支付凭证", "微信扣费凭证", "扣费凭证", "付款凭证"
    };
    private static final String[] REFUNDS = {"退款成功", "退款已到账", "退款到账", "退回到账", "已退款"};
    private static final String[] INCOMES = {"收款成功", "收款到账", "转账到账", "已收款", "收款码到账"};
    private static final String[] NOT_FINISHED = {
            "支付失败", "付款失败", "扣费失败", "扣款失败", "交易失败", "已关闭", "已撤销",
            "待扣费", "待扣款", "即将扣费", "即将扣款", "预计扣费", "预计扣款",
            "待支付", "待付款", "未支付", "尚未付款", "待收款", "等待收款", "支付中",
            "扣费中", "扣款中", "正在处理", "处理中", "开通成功", "签约成功", "授权成功",
            "已开通免密", "开通免密", "免密开通", "免密支付开通", "自动扣费已开通",
            "免密支付已开通", "免密扣款已开通", "免密支付设置", "退款申请", "提现申请",
            "转出申请", "申请已提交", "预计到账", "转出成功", "提现成功", "转出到银行卡",
            "转入余额宝", "转入零钱通", "余额宝转出", "零钱通转出", "基金买入", "基金转出"
    };
    private static final String[] SUMMARY = {
            "本月支出", "本月消费", "本月累计", "本周支出", "今日累计", "本月已支付",
            "本周已支付", "本周账单", "本月账单", "累计支出", "累计消费", "累计支付",
            "累计付款", "共支付", "共消费", "共支出", "账单汇总", "月度账单", "支出总计",
            "消费总计", "理财周报", "年度账单", "年终盘点", "本月收入", "本周收入", "今日收入",
            "本月收款", "本周收款", "今日收款", "累计收入", "累计收款", "收款合计", "收款总计",
            "收入合计", "收入总计", "收入汇总", "收款汇总", "共收入", "共收款"
    };
    private static final String[] PROMOTION = {
            "立减金", "代金券", "奖励金", "积分兑换", "领优惠券", "现金红包", "微信步数"
    };
    private static final String[] NON_PAYMENT_AMOUNT = {
            "优惠", "立减", "抵扣", "奖励", "余额", "代金券", "原价"
    };
    private static final String[] PASSIVE = {
            "自动扣费", "自动扣款", "自动续费", "免密扣费", "免密扣款", "免密支付",
            "委托扣款", "代扣", "周期扣款", "先乘后付", "乘车码", "地铁", "公交",
            "保险", "微医保", "微保", "保险续费", "保险扣费", "扣费凭证", "扣费服务"
    };
    private static final Pattern SCAN_METHOD_FIELD = Pattern.compile(
            "^(?:交易类型|付款方式|支付方式)\\s*[:：]\\s*(?:扫码支付|扫码付款|付款码支付|"
                    + "付款码|二维码支付|条码支付|扫码消费)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * The whole clause must be a scan-completion phrase, optionally followed by a single amount
     * with nothing after it.
     */
    private static final Pattern SCAN_COMPLETED_STATE = Pattern.compile(
            "^(?:(?:您|你)(?:已)?(?:通过)?|本次)?(?:扫码支付|扫码付款|付款码支付|"
                    + "扫码消费)(?:成功|已完成|完成)"
                    + "(?:\\s*[:：]?\\s*(?:人民币)?\\s*(?:[¥￥]|CNY|RMB)?\\s*"
                    + "[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]{1,2})?\\s*元?)?$",
            Pattern.CASE_INSENSITIVE);

    private PaymentNotificationParser() {
    }

    public static boolean supportedPackage(String packageName) {
        return PACKAGES.contains(packageName)
                || BankNotificationParser.supportedPackage(packageName);
    }

    private static Result reject(String rejection) {
        return new Result("", "", "", rejection, "UNKNOWN");
    }

    public static Result parse(String packageName, String title, String text,
            boolean group, boolean appGenerated) {
        if (!supportedPackage(packageName)) {
            return reject("unsupported_source");
        }
        // Bank packages pass supportedPackage but are always turned away here.
        if (BankNotificationParser.supportedPackage(packageName)) {
            return reject("bank_context_required");
        }
        if (group || appGenerated) {
            return reject("group_or_summary");
        }

        // Null title or text becomes "". The title is cut to 240 chars before trimming and the
        // text to 8192 chars.
        String normalizedTitle = bounded(title, 240).trim();
        String normalizedText = bounded(text, 8 * 1024);
        if (normalizedTitle.contains("群")) {
            return reject("not_official");
        }
        // For com.tencent.mm the trimmed title must equal a listed title exactly; a substring is
        // not enough.
        if ("com.tencent.mm".equals(packageName)
                && !WECHAT_TITLES.contains(normalizedTitle)) {
            return reject("not_official");
        }
        if ("com.eg.android.AlipayGphone".equals(packageName)
                && !normalizedTitle.contains("支付宝")
                && !ALIPAY_TITLES.contains(normalizedTitle)) {
            return reject("not_official");
        }

        // The newline keeps the title on its own line, so the line-anchored amount label and the
        // line-based scans never merge title and body.
        String content = normalizedTitle + "\n" + normalizedText;
        // SUMMARY and NOT_FINISHED run before kind detection, so "退款申请" rejects as not_completed
        // even though a refund phrase may also appear.
        if (contains(content, SUMMARY)) {
            return reject("aggregate_summary");
        }
        if (contains(content, NOT_FINISHED)) {
            return reject("not_completed");
        }
        final String kind;
        // A refund phrase wins over an income phrase when both appear.
        if (contains(content, REFUNDS)) {
            kind = "REFUND";
        } else if (contains(content, INCOMES)) {
            kind = "INCOME";
        } else {
            kind = "EXPENSE";
        }
        boolean explicitReceipt = contains(content, RECEIPTS);
        // Refund and income phrases also count as proof of completion.
        boolean completed = contains(content, FINISHED) || explicitReceipt
                || contains(content, REFUNDS) || contains(content, INCOMES);
        if (!completed) {
            return reject(contains(content, PROMOTION) ? "promotion_only" : "not_completed");
        }

        // Fallback chain: the actual-paid label, then any labelled amount, then bare currency
        // amounts. For "实付 ¥12.50，原价 ¥20" the first pattern yields {"12.50"}, and the later
        // patterns are never consulted.
        Set<String> amounts = "REFUND".equals(kind) ? amounts(REFUND_AMOUNT, content, false)
                : amounts(ACTUAL_AMOUNT, content, false);
        // Refunds only use the dedicated refund fields, without generic fallbacks.
        if (!"REFUND".equals(kind) && amounts.isEmpty()) {
            amounts = amounts(LABELLED_AMOUNT, content, false);
        }
        if (!"REFUND".equals(kind) && amounts.isEmpty()) {
            // Only this last fallback filters out discount, balance or original-price amounts by
            // their prefix.
            amounts = amounts(CURRENCY_AMOUNT, content, true);
        }
        if (amounts.isEmpty()) {
            return reject("amount_missing");
        }
        // Equal normalised values collapse in the set, so "¥12.5" and "12.50元" count as one
        // amount; two different values reject.
        if (amounts.size() != 1) {
            return reject("amount_ambiguous");
        }

        // ALIPAY for the Alipay package, or for any other non-com.tencent.mm package whose content
        // lacks "微信"; otherwise WECHAT.
        String channel = !"com.tencent.mm".equals(packageName)
                && ("com.eg.android.AlipayGphone".equals(packageName)
                || !content.contains("微信")) ? "ALIPAY" : "WECHAT";
        boolean autoDebit = passivePayment(content);

        boolean scanPayment = activePayment(content);
        // AUTO_DEBIT takes precedence over ACTIVE, and REFUND or INCOME results always get
        // UNKNOWN.
        String flow = "EXPENSE".equals(kind) && autoDebit ? "AUTO_DEBIT"
                : ("EXPENSE".equals(kind) && scanPayment ? "ACTIVE" : "UNKNOWN");
        return new Result(amounts.iterator().next(), channel, kind, "", flow);
    }

    /**
     * Scans line by line. A label-only line such as "支付方式：" arms paymentContext, so a following
     * line holding just a scan method returns true. Otherwise each line is split into clauses and
     * each clause is tested against the two scan patterns.
     */
    private static boolean activePayment(String content) {
        boolean paymentContext = false;
        for (String line : content.split("[\\r\\n]")) {
            String segment = line.trim();
            // Merchant, remark or marketing lines disarm the context so their wording cannot count
            // as a payment method.
            if (nonTransactionText(segment)) {
                paymentContext = false;
                continue;
            }
            if (paymentContext && segment.matches(
                    "(?:扫码支付|扫码付款|付款码支付|付款码|二维码支付|条码支付|扫码消费)")) {
                return true;
            }
            // Assigned after the check, so the context reaches only the next line.
            paymentContext = segment.matches(
                    "^(?:交易类型|付款方式|支付方式)[:：]?$");
            for (String part : segment.split("[，,。；;]")) {
                String field = part.trim();
                if (nonTransactionText(field)) {
                    // Once a clause starts a merchant or remark field, the rest of that line is
                    // ignored.
                    break;
                }
                if (SCAN_METHOD_FIELD.matcher(field).matches()
                        || SCAN_COMPLETED_STATE.matcher(field).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Anchored at the start: only clauses that begin with one of these labels count.
     */
    private static boolean nonTransactionText(String field) {
        return field.matches(
                "^(?:商户|交易商户|交易对方|交易对象|收款方|收款人|收款单位|"
                        + "商品|备注|付款备注|说明|附言|营销|广告|推荐|开通|优惠).*$");
    }

    /**
     * Splits on newlines and clause punctuation. Clauses about the merchant or payee, or ones
     * mentioning activation, recommendations, discounts, coupons or ads, are skipped so marketing
     * copy does not mark a payment as automatic.
     */
    private static boolean passivePayment(String content) {
        for (String segment : content.split("[\\r\\n，,。；;]")) {
            String value = segment.trim();
            if (value.startsWith("商户") || value.startsWith("收款方")
                    || contains(value, new String[]{"开通", "推荐", "优惠", "领券", "广告"})) {
                continue;
            }
            if (contains(value, PASSIVE)
                    || value.matches("^(?:您的|本次)?(?:地铁|公交|乘车码).{0,20}扣费(?:成功|凭证).*$")) {
                return true;
            }
        }
        return false;
    }
    /**
     * LinkedHashSet keeps first-seen order and drops duplicates. Matches that normalise to "" are
     * not added.
     */
    private static Set<String> amounts(Pattern pattern, String text, boolean avoidPromotion) {
        Set<String> values = new LinkedHashSet<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (avoidPromotion) {
                // The prefix window starts after the last newline or comma (full or half width)
                // before the match, but reaches back at most 18 chars. In "原价¥20" the prefix "原价"
                // matches NON_PAYMENT_AMOUNT and the amount is skipped; with no newline,
                // lastIndexOf gives -1 and the window starts at 0.
                int lineStart = text.lastIndexOf('\n', matcher.start()) + 1;
                int start = Math.max(lineStart, Math.max(text.lastIndexOf('，',
                        matcher.start()), text.lastIndexOf(',', matcher.start())) + 1);
                String prefix = text.substring(Math.max(start, matcher.start() - 18),
                        matcher.start());
                if (contains(prefix, NON_PAYMENT_AMOUNT)) {
                    continue;
                }
            }
            // Group 2 is only set by the suffix branch of CURRENCY_AMOUNT.
            String amount = plainAmount(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            if (!amount.isEmpty()) {
                values.add(amount);
            }
        }
        return values;
    }

    /**
     * The amount as a two-decimal string, or "" when it is zero, unparseable or too long.
     */
    static String plainAmount(String raw) {
        try {
            BigDecimal amount = new BigDecimal(raw.replace(",", ""));
            // Accepts positive values with at most 14 significant digits and 2 decimals; "1,234.5"
            // becomes "1234.50" and "0.00" becomes "".
            if (amount.signum() > 0 && amount.precision() <= 14 && amount.scale() <= 2) {
                return amount.setScale(2).toPlainString();
            }
        } catch (RuntimeException ignored) {
            // Unparseable values are skipped.
        }
        return "";
    }
    static String bounded(String text, int limit) {
        return text == null ? "" : text.substring(0, Math.min(text.length(), limit));
    }

    /**
     * Returns true on the first substring hit; an empty array gives false.
     */
    static boolean contains(String text, String[] items) {
        for (String item : items) {
            if (text.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
