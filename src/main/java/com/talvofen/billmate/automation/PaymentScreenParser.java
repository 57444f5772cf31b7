/*
 * Reads the visible text lines of a payment app screen and turns them into a payment Result, a
 * Checkout preview or a yes/no screen classification. parse is the main path. It normalizes the
 * lines and rejects summary, incomplete and chat screens. It narrows to a local result card when
 * one can be found, gathers amount, direction, reference, time and merchant evidence, and returns
 * a Result whose reviewReason names the first doubt that survived the precedence rules. The Result
 * helper methods later move a result to an ACTIVE flow or mark it for review. The parser methods
 * are static and share only the constant tables below.
 */
package com.talvofen.billmate.automation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentScreenParser {
    /**
     * Alternation of debit kinds shared by PASSIVE_LINE and PASSIVE_TYPE, so both patterns
     * recognise the same set of automatic deductions.
     */
    private static final String PASSIVE_KIND =
            "(?:自动扣费|自动扣款|自动续费|免密扣费|免密扣款|委托扣款|代扣|周期扣款|续期扣款)";
    /**
     * 180000 ms. The same window bounds how far a payment time may lie ahead of or behind
     * nowMillis before parse flags it as future or historical. It also decides when a month-day
     * time is rolled back a year.
     */
    private static final long RECENT_MILLIS = 3 * 60 * 1000L;
    /**
     * Every calendar computation uses this fixed zone rather than the device zone, so the same
     * screen text yields the same epoch millis everywhere.
     */
    private static final TimeZone PAYMENT_ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * Whole-line status texts (after cleanStatus) that count as a completed transaction.
     * direction() maps a subset of them to REFUND, INCOME or EXPENSE; the rest have no direction.
     */
    private static final Set<String> SUCCESS = new HashSet<>(Arrays.asList(
            "支付成功", "付款成功", "交易成功", "扣款成功", "扣费成功", "收款成功",
            "收款到账", "已收款", "退款成功", "退款已到账", "已退款", "转账成功", "对方已收钱"));
    /**
     * Headers that let parse proceed without a success status. They also make paymentResultCard
     * keep the whole screen.
     */
    private static final Set<String> RECEIPT_HEADERS = new HashSet<>(Arrays.asList(
            "微信支付凭证", "微信扣费凭证", "扣费凭证", "账单详情", "自动扣费"));
    /**
     * Matched as substrings by isSummary, so any line merely containing one of these blocks parse
     * and checkout outright.
     */
    private static final String[] SUMMARY = {
            "本月收入", "本月支出", "本月收款", "本月付款", "本周收入", "本周支出",
            "本年收入", "本年支出", "今日收入", "今日支出", "累计收入", "累计支出",
            "累计收款", "收入合计", "支出合计", "收款合计", "总收入", "总支出", "账单统计", "收支统计",
            "月度收支", "年度收支", "预算剩余"};
    /**
     * Substring matches that make parse return null for the whole screen, even if a success status
     * is also visible.
     */
    private static final String[] INCOMPLETE = {
            "支付失败", "付款失败", "交易失败", "扣款失败", "待付款", "等待付款",
            "支付中", "处理中", "已关闭", "已取消", "已撤销", "待对方收款", "等待对方收款"};
    /**
     * Labels whose value is the transaction amount. afterLabel needs an exact label followed by
     * nothing, a colon or a space, so a longer label is never mistaken for a shorter one. The bare
     * generic label is the last entry and is skipped by explicitTransactionAmounts.
     */
    private static final String[] AMOUNT_LABELS = {
            "实际支付金额", "实际付款金额", "实际扣款金额", "实际支付", "实际付款", "实际扣款",
            "实付金额", "实付", "支付金额", "付款金额", "扣款金额", "收款金额", "实收金额",
            "收入金额", "退款金额", "退还金额", "转账金额", "交易金额", "金额"};
    /**
     * Labels whose lines, and a bare amount on the following line, amountEvidence marks as
     * consumed so discounts, original prices and balances never become the payment amount.
     */
    private static final String[] NON_PAYMENT_LABELS = {
            "订单金额", "订单总额", "商品金额", "原价", "原金额", "优惠金额", "优惠",
            "本次优惠", "已优惠", "共优惠", "立减", "折扣", "抵扣", "红包抵扣",
            "账户余额", "余额"};
    /**
     * Optional prefix, a debit kind, an optional completion or voucher suffix, then optionally a
     * colon or comma with any trailing text. The whole line must match, so a debit word buried
     * mid-sentence is not enough.
     */
    private static final Pattern PASSIVE_LINE = Pattern.compile(
            "^(?:(?:本次|您的|你的|保险))?" + PASSIVE_KIND +
                    "(?:成功|已完成|凭证)?(?:[：:，,].*)?$");
    /**
     * A transaction-type label whose value is exactly one debit kind. parse checks this against
     * every line, not just the result card.
     */
    private static final Pattern PASSIVE_TYPE = Pattern.compile(
            "^(?:交易类型|扣费类型|支付类型)[：:]\\s*" + PASSIVE_KIND + "$");
    /**
     * Whole-line markers of a pending checkout. Lines with these are also rejected as merchant
     * candidates by adjacentMerchant.
     */
    private static final Set<String> CHECKOUT = new HashSet<>(Arrays.asList(
            "确认付款", "确认支付", "立即付款", "立即支付", "去支付", "支付中",
            "付款中", "正在付款", "正在支付", "请输入支付密码",
            "输入支付密码", "指纹支付", "面容支付", "验证指纹"));
    /**
     * A pay button that carries its amount, e.g. a pay label then "¥12.50" or "12.50元". Group 1 is
     * the amount text, which must have either a currency prefix or a 元 suffix so that a bare
     * number after a pay word is not read as an amount.
     */
    private static final Pattern CHECKOUT_WITH_AMOUNT = Pattern.compile(
            "^(?:确认付款|确认支付|立即付款|立即支付|去支付|付款|支付)\\s*[:：]?\\s*"
                    + "((?:[¥￥]|CNY|RMB)\\s*[0-9,]+(?:\\.[0-9]{1,2})?(?:\\s*元)?"
                    + "|[0-9,]+(?:\\.[0-9]{1,2})?\\s*元)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Substring markers of a failed or abandoned payment, used by checkout and blocksActiveAction.
     */
    private static final String[] TERMINAL_PAYMENT = {
            "支付失败", "付款失败", "交易失败", "扣款失败",
            "已取消", "已关闭", "已撤销", "取消支付", "取消付款"};
    /**
     * Exact header texts of bill history pages. They block checkout, mark parse results as
     * historical_view and stop result-card narrowing.
     */
    private static final Set<String> HISTORY_HEADERS = new HashSet<>(Arrays.asList(
            "账单详情", "交易详情", "历史账单", "交易记录", "我的账单"));
    private static final String[] MERCHANT_LABELS = {
            "收款方全称", "商户名称", "收款方", "收款人", "商户"};
    /**
     * Reference labels tried for payments. Only these and the refund labels feed receiptId; the
     * order-number labels in NON_UNIQUE_ORDER_LABELS are used only to reject merchant values.
     */
    private static final String[] PAYMENT_REFERENCE_LABELS = {
            "微信支付订单号", "微信支付交易单号", "支付宝交易号",
            "支付交易号", "支付流水号", "交易单号", "交易号"};
    private static final String[] REFUND_REFERENCE_LABELS = {
            "微信退款单号", "支付宝退款交易号", "退款交易号", "退款流水号"};
    private static final String[] NON_UNIQUE_ORDER_LABELS = {
            "商户订单号", "订单号", "商户单号", "退款单号"};
    private static final String[] TIME_LABELS = {
            "支付时间", "付款时间", "扣款时间", "交易时间", "到账时间", "退款时间"};
    /**
     * Optional currency prefix, optional sign (ASCII or full-width minus), then either up to ten
     * plain digits or comma-grouped thousands, at most two decimals and an optional 元. For example
     * "RMB 1,234.5" matches with group 1 "1,234.5", but "1234,5" does not.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "^(?:[¥￥]|CNY|RMB)?\\s*([+\\-－]?(?:[0-9]{1,10}|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]{1,2})?)\\s*元?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * 10 to 64 characters starting with a letter or digit. receiptId additionally demands at least
     * one digit, so a long word-only value is not taken as a reference.
     */
    private static final Pattern RECEIPT_ID = Pattern.compile(
            "[A-Za-z0-9][A-Za-z0-9_-]{9,63}");
    /**
     * Year, month, day, hour, minute and optional seconds. The digit lookarounds stop a match from
     * starting or ending inside a longer digit run such as a reference number.
     */
    private static final Pattern FULL_TIME = Pattern.compile(
            "(?<![0-9])([0-9]{4})[-/.年]([0-9]{1,2})[-/.月]([0-9]{1,2})日?"
                    + "\\s+([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?(?![0-9])");
    /**
     * Month-day with hour and minute, year omitted. parseTime supplies the current year in
     * PAYMENT_ZONE.
     */
    private static final Pattern MONTH_TIME = Pattern.compile(
            "(?<![0-9])([0-9]{1,2})(?:月|[-/])([0-9]{1,2})日?"
                    + "\\s+([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?(?![0-9])");
    /**
     * Date with no clock time. parseTime reads it as midnight and never as exact.
     */
    private static final Pattern DATE_ONLY = Pattern.compile(
            "(?<![0-9])([0-9]{4})[-/.年]([0-9]{1,2})[-/.月]([0-9]{1,2})日?(?![0-9])");
    /**
     * Today, yesterday or the day before, each with a clock time. parseTime resolves the day
     * against nowMillis in PAYMENT_ZONE.
     */
    private static final Pattern RELATIVE_TIME = Pattern.compile(
            "(今天|今日|昨天|昨日|前天)\\s*([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?");

    /**
     * One amount found on a screen, with the index of its line in the list that was scanned.
     */
    private final static class AmountEvidence {
        final String amount;
        final int index;
        /**
         * Empty when the amount was accepted without a label. parse prefers the first labelled
         * amount and labelDirection derives a direction from it.
         */
        final String label;
        /**
         * True when the amount came from a label, sat next to a lone currency node, or lay within
         * three lines of a success status. parse flags unbound_amount otherwise.
         */
        final boolean bound;

        AmountEvidence(String amount, int index, String label, boolean bound) {
            this.amount = amount;
            this.index = index;
            this.label = label;
            this.bound = bound;
        }
    }

    /**
     * Mutable accumulator filled by parseTime. millis stays 0 when no time was read.
     */
    private final static class TimeEvidence {
        long millis;
        /**
         * True only for a full date-time that includes seconds.
         */
        boolean exact;
        /**
         * True when at least one time label was seen, even if its value could not be parsed.
         */
        boolean bound;
        /**
         * Set when a labelled value had no recognisable time, a calendar field was out of range,
         * or two different times were found.
         */
        boolean invalid;
    }

    /**
     * Immutable parse outcome. The helper methods below return new instances instead of changing
     * this one.
     */
    public static final class Result {
        public final String amount;
        public final String merchant;
        public final String kind;
        public final String receiptId;
        /**
         * Falls back to the nowMillis given at construction when no time was parsed, so it is
         * never 0 unless that nowMillis was.
         */
        public final long occurredAtMillis;
        /**
         * Time read from the screen, kept unchanged when withFreshFlow restamps occurredAtMillis
         * to the current moment.
         */
        public final long observedTimeMillis;
        public final boolean exactTime;
        /**
         * Derived from reviewReason, so the two can never disagree.
         */
        public final boolean requiresReview;
        public final String reviewReason;
        public final boolean explicitMerchant;
        /**
         * Operation key that stableIdentity falls back to when no receipt reference exists. Empty
         * until withFreshFlow sets it.
         */
        private final String flowIdentity;
        public final String observedMerchant;
        /**
         * One of UNKNOWN, ACTIVE or AUTO_DEBIT as assigned in this file.
         */
        public final String paymentFlow;
        /**
         * Records the signal behind paymentFlow: NONE, RESULT_PAGE, CHECKOUT_FLOW, PAYMENT_ACTION
         * or RESULT_TRANSITION.
         */
        public final String activeProof;

        /**
         * Shortest form. It fills in no explicit merchant and an empty flow identity, then
         * delegates down the chain.
         */
        private Result(String amount,
                       String merchant,
                       String kind,
                       String receiptId,
                       TimeEvidence time,
                       String reviewReason,
                       long nowMillis) {
            this(amount, merchant, kind, receiptId, time, reviewReason, nowMillis,
                    false, "");
        }

        /**
         * Records the merchant as observed only when it was explicit; otherwise observedMerchant
         * starts empty.
         */
        private Result(String amount,
                       String merchant,
                       String kind,
                       String receiptId,
                       TimeEvidence time,
                       String reviewReason,
                       long nowMillis,
                       boolean explicitMerchant,
                       String flowIdentity) {
            this(amount, merchant, kind, receiptId, time, reviewReason, nowMillis,
                    explicitMerchant, flowIdentity,
                    explicitMerchant ? merchant : "");
        }

        /**
         * Takes the observed time from the parsed time evidence, so it is 0 when nothing was
         * parsed.
         */
        private Result(String amount,
                       String merchant,
                       String kind,
                       String receiptId,
                       TimeEvidence time,
                       String reviewReason,
                       long nowMillis,
                       boolean explicitMerchant,
                       String flowIdentity,
                       String observedMerchant) {
            this(amount, merchant, kind, receiptId, time, reviewReason, nowMillis,
                    explicitMerchant, flowIdentity, observedMerchant, time.millis);
        }

        /**
         * Every result built through this chain starts with flow UNKNOWN and proof NONE;
         * classified and withFreshFlow are the only places that set other values.
         */
        private Result(String amount,
                       String merchant,
                       String kind,
                       String receiptId,
                       TimeEvidence time,
                       String reviewReason,
                       long nowMillis,
                       boolean explicitMerchant,
                       String flowIdentity,
                       String observedMerchant,
                       long observedTimeMillis) {
            this(amount, merchant, kind, receiptId, time, reviewReason, nowMillis,
                    explicitMerchant, flowIdentity, observedMerchant,
                    observedTimeMillis, "UNKNOWN",
                    "NONE");
        }

        private Result(String amount,
                       String merchant,
                       String kind,
                       String receiptId,
                       TimeEvidence time,
                       String reviewReason,
                       long nowMillis,
                       boolean explicitMerchant,
                       String flowIdentity,
                       String observedMerchant,
                       long observedTimeMillis,
                       String paymentFlow,
                       String activeProof) {
            this.amount = amount;
            this.merchant = merchant;
            this.kind = kind;
            this.receiptId = receiptId;
            // A non-positive parsed time means nothing usable was read, so the caller's clock
            // stands in.
            this.occurredAtMillis = time.millis > 0L ? time.millis : nowMillis;
            this.observedTimeMillis = observedTimeMillis;
            // Exactness is meaningless without a parsed time, so a missing time is never reported
            // as exact.
            this.exactTime = time.millis > 0L && time.exact;
            this.requiresReview = !reviewReason.isEmpty();
            this.reviewReason = reviewReason;
            this.explicitMerchant = explicitMerchant;
            this.flowIdentity = flowIdentity;
            this.observedMerchant = observedMerchant;
            this.paymentFlow = paymentFlow;
            this.activeProof = activeProof;
        }

        /**
         * Receipt references take priority over flow identities, and the kind is part of the key,
         * so a payment and its refund with the same reference stay distinct. An empty return means
         * the result has no stable identity.
         */
        public String stableIdentity() {
            if (!receiptId.isEmpty()) {
                return "receipt|" + kind + "|" + receiptId;
            }
            if (!flowIdentity.isEmpty()) {
                return "flow|" + kind + "|" + flowIdentity;
            }
            return "";
        }

        String operationIdentity() {
            return flowIdentity;
        }

        /**
         * Upgrades a result that failed only on soft evidence into an ACTIVE checkout-flow result
         * stamped at nowMillis. It returns this unchanged when the result is not eligible or no
         * merchant can be named.
         */
        Result withFreshFlow(String currentFlowIdentity,
                             String expectedMerchant,
                             long nowMillis) {
            if (!canUseActiveEvidence()) {
                return this;
            }
            // A merchant read from a label wins. Otherwise the caller's expected merchant is used,
            // and the fresh result then treats it as explicit.
            String freshMerchant = explicitMerchant ? merchant : expectedMerchant;
            if (freshMerchant == null || freshMerchant.isEmpty()) {
                return this;
            }
            TimeEvidence evidence = new TimeEvidence();
            evidence.millis = nowMillis;
            evidence.exact = true;
            evidence.bound = true;
            // The review reason is cleared and occurredAtMillis becomes nowMillis, while
            // observedTimeMillis keeps whatever the screen showed.
            return new Result(amount, freshMerchant, kind, receiptId, evidence, "",
                    nowMillis, true, currentFlowIdentity, freshMerchant,
                    observedTimeMillis, "ACTIVE",
                    "CHECKOUT_FLOW");
        }

        /**
         * Eligible only for a non-auto-debit expense whose review reason is empty or one of the
         * soft missing-evidence reasons. Reasons such as multiple_amounts, historical_payment or
         * transfer_direction keep a result out.
         */
        boolean canUseActiveEvidence() {
            return !paymentFlow.equals("AUTO_DEBIT")
                    && "EXPENSE".equals(kind)
                    && Arrays.asList(
                            "", "missing_payment_time", "unbound_payment_time",
                            "partial_payment_time", "missing_receipt",
                            "missing_merchant", "unknown_direction")
                    .contains(reviewReason);
        }

        /**
         * Copies every field but the reason. Passing occurredAtMillis as the fallback clock keeps
         * the stored time even when none was parsed, and exactTime is carried over as it was.
         */
        Result requiringReview(String reason) {
            TimeEvidence evidence = new TimeEvidence();
            evidence.millis = occurredAtMillis;
            evidence.exact = exactTime;
            return new Result(amount, merchant, kind, receiptId, evidence, reason,
                    occurredAtMillis, explicitMerchant, flowIdentity,
                    observedMerchant, observedTimeMillis, paymentFlow, activeProof);
        }

        /**
         * Only results with RESULT_PAGE proof are upgraded, with the merchant the screen showed,
         * never the app-level placeholder. If withFreshFlow declines, its unchanged result is
         * returned. Otherwise the flow is ACTIVE and the proof records which signal confirmed it.
         */
        Result withActiveAction(String currentFlowIdentity, long nowMillis) {
            // A result not narrowed to a success card, or already upgraded, is returned untouched.
            if (!activeProof.equals("RESULT_PAGE")) {
                return this;
            }
            Result fresh = withFreshFlow(currentFlowIdentity, observedMerchant, nowMillis);
            // withFreshFlow declined, so its result is the original one and must not be
            // relabelled.
            if (!fresh.paymentFlow.equals("ACTIVE")) {
                return fresh;
            }
            return fresh.classified("ACTIVE",
                    "PAYMENT_ACTION", false);
        }

        /**
         * Same gate and upgrade as withActiveAction. The only difference is that the proof records
         * a result-page transition instead of a payment action.
         */
        Result withActiveTransition(String currentFlowIdentity, long nowMillis) {
            if (!activeProof.equals("RESULT_PAGE")) {
                return this;
            }
            Result fresh = withFreshFlow(currentFlowIdentity, observedMerchant, nowMillis);
            if (!fresh.paymentFlow.equals("ACTIVE")) {
                return fresh;
            }
            return fresh.classified("ACTIVE",
                    "RESULT_TRANSITION", false);
        }

        /**
         * Copies the result with a new flow and proof, adjusting the review reason first.
         */
        private Result classified(String flow, String proof,
                                  boolean allowActiveMissingEvidence) {
            String reason = reviewReason;
            // With the flag set, an expense whose only doubt is missing time, receipt or merchant
            // is cleared of review.
            if (allowActiveMissingEvidence && "EXPENSE".equals(kind)
                    && Arrays.asList(
                            "missing_payment_time", "unbound_payment_time",
                            "partial_payment_time", "missing_receipt",
                            "missing_merchant").contains(reason)) {
                reason = "";
            }
            // An auto debit with no doubt, or with only missing time, receipt or merchant, is
            // marked passive_debit, so it still requires review. Stronger reasons such as
            // historical_payment are kept as they are.
            if (flow.equals("AUTO_DEBIT")
                    && Arrays.asList(
                            "", "missing_payment_time", "missing_receipt",
                            "missing_merchant").contains(reason)) {
                reason = "passive_debit";
            }
            TimeEvidence evidence = new TimeEvidence();
            evidence.millis = occurredAtMillis;
            evidence.exact = exactTime;
            return new Result(amount, merchant, kind, receiptId, evidence, reason,
                    occurredAtMillis, explicitMerchant, flowIdentity,
                    observedMerchant, observedTimeMillis, flow, proof);
        }
    }

    /**
     * Amount and merchant read from a pay-confirmation page, before any success status exists.
     */
    static final class Checkout {
        final String amount;
        final String merchant;
        final boolean explicitMerchant;

        Checkout(String amount, String merchant, boolean explicitMerchant) {
            this.amount = amount;
            this.merchant = merchant;
            this.explicitMerchant = explicitMerchant;
        }
    }

    private PaymentScreenParser() {
    }

    /**
     * True for a bare pay button text or a pay button that carries its amount, such as a pay label
     * followed by "¥9.90".
     */
    static boolean isPaymentSubmitAction(String text) {
        return Arrays.asList(
                "确认付款", "确认支付", "立即付款", "立即支付", "去支付",
                "付款", "支付", "面容支付", "指纹支付").contains(text)
                || CHECKOUT_WITH_AMOUNT.matcher(text).matches();
    }

    /**
     * Returns null unless the screen is an unfinished checkout with exactly one distinct amount.
     * The first blocking line ends the scan at once, so a later checkout marker cannot override an
     * earlier success, failure, history, debit or chat line.
     */
    static Checkout checkout(List<String> visibleLines) {
        List<String> lines = normalizedLines(visibleLines);
        // A currency amount with a dangling point or three or more decimals may have been cut by
        // the screen reader, so no amount is trusted.
        if (malformedExplicitDecimal(lines)) {
            return null;
        }
        boolean checkoutPage = false;
        List<AmountEvidence> checkoutAmounts = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            if (isSummary(line)
                    || HISTORY_HEADERS.contains(line)
                    || SUCCESS.contains(cleanStatus(line))
                    || containsAny(line, TERMINAL_PAYMENT)
                    || passiveLine(line)
                    || conversation(line)) {
                return null;
            }
            String status = cleanStatus(line);
            if (CHECKOUT.contains(status)
                    || line.matches("^向.{1,30}付款$")
                    || line.matches("^付款给.{1,30}$")) {
                checkoutPage = true;
            }
            Matcher explicit = CHECKOUT_WITH_AMOUNT.matcher(line);
            if (explicit.matches()) {
                // parseAmount rejects zero and values too large, in which case the button still
                // counts as no marker.
                String amount = parseAmount(explicit.group(1));
                if (amount != null) {
                    checkoutPage = true;
                    checkoutAmounts.add(new AmountEvidence(amount, index, "", true));
                }
            }
        }
        if (!checkoutPage) {
            return null;
        }
        // Called with no success indexes, so an unlabelled number is accepted only with a currency
        // sign, 元 or a preceding currency node.
        List<AmountEvidence> evidence = amountEvidence(lines, new ArrayList<>());
        evidence.addAll(checkoutAmounts);
        Set<String> amounts = new LinkedHashSet<>();
        for (AmountEvidence item : evidence) {
            amounts.add(item.amount);
        }
        // Zero amounts or two different amounts, e.g. a labelled 10.00 beside a button showing
        // 12.00, leave the payment ambiguous.
        if (amounts.size() != 1) {
            return null;
        }
        String explicitMerchant = explicitMerchant(lines);
        boolean explicit = !explicitMerchant.isEmpty();
        // adjacentMerchant looks beside every amount line, including the button line.
        String merchant = explicitMerchant.isEmpty()
                ? adjacentMerchant(lines, evidence) : explicitMerchant;
        return new Checkout(amounts.iterator().next(), merchant, explicit);
    }

    /** Recognizes bill history and summary views. */
    static boolean isHistoryOrSummary(List<String> visibleLines) {
        // Any summary phrase or history header anywhere on the screen is enough.
        List<String> lines = normalizedLines(visibleLines);
        for (String line : lines) {
            if (isSummary(line) || HISTORY_HEADERS.contains(cleanStatus(line))) {
                return true;
            }
        }
        // A bare bill or detail title counts only within the first three lines, where a page title
        // would sit.
        for (int index = 0; index < Math.min(3, lines.size()); index++) {
            String status = cleanStatus(lines.get(index));
            if (Arrays.asList("账单", "明细", "账单明细").contains(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extends isHistoryOrSummary with failure or cancellation text and chat-window markers, any of
     * which rules out treating the screen as an active payment.
     */
    static boolean blocksActiveAction(List<String> visibleLines) {
        if (isHistoryOrSummary(visibleLines)) {
            return true;
        }
        for (String line : normalizedLines(visibleLines)) {
            if (isSummary(line) || HISTORY_HEADERS.contains(cleanStatus(line))
                    || containsAny(line, TERMINAL_PAYMENT) || conversation(line)) {
                return true;
            }
        }
        return false;
    }

    static boolean looksLikePayment(List<String> visibleLines) {
        for (String line : normalizedLines(visibleLines)) {
            String status = cleanStatus(line);
            // A quick pre-check. It does not look at amounts or the source app.
            if (SUCCESS.contains(status) || RECEIPT_HEADERS.contains(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one trimmed, space-collapsed line per non-empty piece. A null list or null entries
     * yield nothing, and amounts that the view split across nodes are joined back together.
     */
    private static List<String> normalizedLines(List<String> visibleLines) {
        List<String> raw = new ArrayList<>();
        if (visibleLines == null) {
            return raw;
        }
        for (String node : visibleLines) {
            if (node == null) {
                continue;
            }
            // A single node may hold several visual lines, so it is split on any run of CR, LF or
            // Unicode line and paragraph separators.
            for (String piece : node.split("[\\r\\n\\u2028\\u2029]+")) {
                String line = piece.replace('\u00a0', ' ')
                        .trim()
                        .replaceAll("\\s+", " ");
                if (!line.isEmpty()) {
                    raw.add(line);
                }
            }
        }
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < raw.size(); index++) {
            String line = raw.get(index);
            // Case one: a currency amount ending in a point, with digit-only pieces after it. For
            // example "¥12." followed by "3" and "4" becomes "¥12.34", and index moves past the
            // consumed pieces.
            if (line.matches("(?i)(?:[¥￥]|CNY|RMB)[0-9]{1,10}\\.[0-9]*")) {
                int next = index + 1;
                while (next < raw.size() && raw.get(next).matches("[0-9]+")) {
                    line += raw.get(next);
                    index = next;
                    next++;
                }
                lines.add(line);
                continue;
            }
            int next = index + 1;
            // Case two: a lone currency symbol followed by an integer piece. For example "¥" then
            // "12" is tentatively joined to "¥12", and next moves past both.
            if (line.matches("(?i)[¥￥]|CNY|RMB")
                    && next < raw.size()
                    && raw.get(next).matches("[0-9]{1,10}")) {
                line += raw.get(next);
                next = index + 2;
            }
            if (line.matches("(?i)(?:[¥￥]|CNY|RMB)[0-9]{1,10}")
                    && next < raw.size()) {
                String fraction = raw.get(next);
                // Only a following fraction piece such as ".50" (plus any digit pieces after it)
                // keeps the join. "¥", "12", ".5" becomes "¥12.5", with index left on the last
                // piece consumed.
                if (fraction.matches("\\.[0-9]*")) {
                    index = next;
                    while (index + 1 < raw.size() && raw.get(index + 1).matches("[0-9]+")) {
                        fraction += raw.get(index + 1);
                        index++;
                    }
                    lines.add(line + fraction);
                    continue;
                }
            }
            // Without a fraction the original piece is added as it was, so a tentative "¥" + "12"
            // join is not kept.
            lines.add(raw.get(index));
        }
        return lines;
    }

    private static boolean malformedExplicitDecimal(List<String> lines) {
        for (String line : lines) {
            // Matches a point with no decimals or with three or more, e.g. "¥12." or "¥12.345".
            // One or two decimals are well formed.
            if (line.matches("(?i)(?:[¥￥]|CNY|RMB)[0-9]{1,10}\\.(?:[0-9]{3,})?")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for other apps, a blocked screen, no success status or receipt header, a
     * malformed amount or no amount at all. Otherwise the Result carries the amount, and an empty
     * reviewReason only when every check passed.
     */
    public static Result parse(String eventAppPackage,
                               List<String> visibleLines,
                               long nowMillis) {
        // Only these two package names are read. Any other source yields null.
        boolean sourceApp = "com.tencent.mm".equals(eventAppPackage)
                || "com.eg.android.AlipayGphone".equals(eventAppPackage);
        if (!sourceApp || visibleLines == null) {
            return null;
        }
        List<String> lines = normalizedLines(visibleLines);
        for (String line : lines) {
            // Substring checks across all lines, so one incomplete or summary phrase anywhere
            // discards the screen.
            if (isSummary(line) || containsAny(line, INCOMPLETE) || conversation(line)) {
                return null;
            }
        }

        List<Integer> successIndexes = new ArrayList<>();
        boolean hasReceiptHeader = false;
        boolean conflictingDirections = false;
        String previousSuccess = "";
        for (int index = 0; index < lines.size(); index++) {
            String line = cleanStatus(lines.get(index));
            if (SUCCESS.contains(line)) {
                // Flags two success statuses with different non-empty directions, e.g. a payment
                // status followed by a refund status. previousSuccess ends as the last success
                // line and later sets the kind.
                if (!previousSuccess.isEmpty()
                        && !direction(previousSuccess).isEmpty()
                        && !direction(line).isEmpty()
                        && !direction(previousSuccess).equals(direction(line))) {
                    conflictingDirections = true;
                }
                successIndexes.add(index);
                previousSuccess = line;
            }
            if (RECEIPT_HEADERS.contains(line)) {
                hasReceiptHeader = true;
            }
        }
        if (successIndexes.isEmpty() && !hasReceiptHeader) {
            return null;
        }

        // Summary and incomplete states block the whole screen; actionable
        // successes are evaluated only inside the local result card.
        List<String> essentialLines = paymentResultCard(eventAppPackage, lines);
        if (malformedExplicitDecimal(essentialLines)) {
            return null;
        }
        List<Integer> localSuccessIndexes = new ArrayList<>();
        for (int index = 0; index < essentialLines.size(); index++) {
            // Indexes here are relative to the card, as amountEvidence expects.
            if (SUCCESS.contains(cleanStatus(essentialLines.get(index)))) {
                localSuccessIndexes.add(index);
            }
        }
        List<AmountEvidence> amounts = amountEvidence(
                essentialLines, localSuccessIndexes);
        if (amounts.isEmpty()) {
            return null;
        }

        List<AmountEvidence> transactionAmounts = new ArrayList<>(amounts);
        // When narrowed to a card, labelled amounts from the rest of the screen still count. A
        // differing one there produces multiple_amounts or conflicting_direction.
        if (essentialLines != lines) {
            transactionAmounts.addAll(explicitTransactionAmounts(lines));
        }

        // The first labelled amount wins; without any label the first accepted amount is used.
        AmountEvidence selected = amounts.get(0);
        for (AmountEvidence amount : amounts) {
            if (!amount.label.isEmpty()) {
                selected = amount;
                break;
            }
        }
        Set<String> distinctAmounts = new LinkedHashSet<>();
        for (AmountEvidence amount : transactionAmounts) {
            distinctAmounts.add(amount.amount);
        }

        // Later checks may overwrite the reason. The order below sets precedence:
        // conflicting_direction over multiple_amounts over unbound_amount and unconfirmed_status,
        // and transfer and time problems further down over all of those.
        String reason = "";
        String statusKind = direction(previousSuccess);
        String labelKind = labelDirection(selected.label);
        if (successIndexes.isEmpty()) {
            reason = "unconfirmed_status";
        }
        if (!selected.bound && reason.isEmpty()) {
            reason = "unbound_amount";
        }
        // Duplicate evidence for the same amount collapses in the set, so "¥10.00" seen twice is
        // still one amount.
        if (distinctAmounts.size() > 1) {
            reason = "multiple_amounts";
        }
        if (conflictingDirections) {
            reason = "conflicting_direction";
        }
        // Status direction comes first and label direction fills in when the status has none.
        // Disagreement, such as a refund status with a paid-amount label, is a conflict.
        String kind = statusKind;
        if (kind.isEmpty()) {
            kind = labelKind;
        } else if (!labelKind.isEmpty() && !kind.equals(labelKind)) {
            reason = "conflicting_direction";
        }
        if (essentialLines != lines && !kind.isEmpty()) {
            for (AmountEvidence amount : transactionAmounts) {
                String amountKind = labelDirection(amount.label);
                if (!amountKind.isEmpty() && !kind.equals(amountKind)) {
                    reason = "conflicting_direction";
                }
            }
        }
        // Unknown direction defaults to EXPENSE but is flagged, unless a stronger reason is
        // already set.
        if (kind.isEmpty()) {
            if (reason.isEmpty()) {
                reason = "unknown_direction";
            }
            kind = "EXPENSE";
        }
        // Transfers and peer-received statuses are always sent to review, because the direction of
        // money cannot be told from this screen.
        if (previousSuccess.contains("转账")
                || previousSuccess.equals("对方已收钱")
                || selected.label.contains("转账")
                || lines.contains("微信转账")
                || lines.contains("转账")) {
            reason = "transfer_direction";
        }

        String receiptId = receiptId(lines, "REFUND".equals(kind));
        TimeEvidence time = parseTime(lines, nowMillis);
        // invalid, future and historical override earlier reasons. For example, with a parsed time
        // 5 minutes before nowMillis, 300000 > 180000 gives historical_payment. The weaker time
        // reasons apply only when nothing else is set.
        if (time.invalid) {
            reason = "invalid_payment_time";
        } else if (time.millis - nowMillis > RECENT_MILLIS) {
            reason = "future_payment";
        } else if (time.millis > 0L && nowMillis - time.millis > RECENT_MILLIS) {
            reason = "historical_payment";
        } else if (time.millis <= 0L && reason.isEmpty()) {
            reason = "missing_payment_time";
        } else if (!time.bound && reason.isEmpty()) {
            reason = "unbound_payment_time";
        } else if (time.millis > 0L && !time.exact && reason.isEmpty()) {
            reason = "partial_payment_time";
        }
        if (receiptId.isEmpty() && reason.isEmpty()) {
            reason = "missing_receipt";
        }
        // Merchant labels are read only inside the card, so a label outside it cannot name the
        // payee.
        String explicitMerchant = explicitMerchant(essentialLines);
        boolean explicit = !explicitMerchant.isEmpty();
        String observedMerchant = explicit
                ? explicitMerchant : adjacentMerchant(essentialLines, amounts);
        String merchant = explicitMerchant;
        if (merchant.isEmpty()) {
            // Falls back to a per-app placeholder name when no merchant was found. Such a result
            // is flagged missing_merchant unless another reason is already set.
            merchant = observedMerchant.isEmpty()
                    ? "com.tencent.mm".equals(eventAppPackage) ? "微信支付" : "支付宝支付"
                    : observedMerchant;
            if (reason.isEmpty()) {
                reason = "missing_merchant";
            }
        }
        Result base = new Result(selected.amount, merchant, kind, receiptId, time, reason,
                nowMillis, explicit, "",
                observedMerchant);
        // A debit line inside the card, or a debit type line anywhere, classifies the result as
        // AUTO_DEBIT, which keeps it out of canUseActiveEvidence.
        for (String line : essentialLines) {
            if (passiveLine(line)) {
                return base.classified("AUTO_DEBIT",
                        "NONE", false);
            }
        }
        for (String line : lines) {
            if (PASSIVE_TYPE.matcher(line).matches()) {
                return base.classified("AUTO_DEBIT",
                        "NONE", false);
            }
        }
        // History views are never actionable. Calling requiringReview afterwards replaces whatever
        // reason classified left.
        if (isHistoryOrSummary(lines)) {
            return base.classified("UNKNOWN",
                    "NONE", false)
                    .requiringReview("historical_view");
        }
        // Only a narrowed success card of an expense earns RESULT_PAGE proof, the precondition for
        // withActiveAction and withActiveTransition.
        return essentialLines != lines && "EXPENSE".equals(kind)
                ? base.classified("UNKNOWN",
                "RESULT_PAGE", false)
                : base;
    }

    /**
     * Tries to cut the screen down to the lines from a single payment-success status up to the
     * funding-method line. The whole list is returned whenever any condition fails.
     */
    private static List<String> paymentResultCard(
            String eventAppPackage,
            List<String> lines) {
        boolean alipay = "com.eg.android.AlipayGphone".equals(eventAppPackage);
        if ((!alipay && !"com.tencent.mm".equals(eventAppPackage))
                || isHistoryOrSummary(lines)) {
            return lines;
        }
        int success = -1;
        for (int index = 0; index < lines.size(); index++) {
            String status = cleanStatus(lines.get(index));
            if (HISTORY_HEADERS.contains(status) || RECEIPT_HEADERS.contains(status)) {
                return lines;
            }
            // Only the two plain payment statuses count. A second one means two results are
            // visible, so no single card can be chosen.
            if ("支付成功".equals(status) || "付款成功".equals(status)) {
                if (success >= 0) {
                    return lines;
                }
                success = index;
            }
        }
        // The success status must be among the first 13 lines; a card further down is not trusted.
        if (success < 0 || success > 12) {
            return lines;
        }
        // Looks at most 14 lines past the success line for a funding-method label, whose value
        // sits on the same line or the next.
        for (int fundingIndex = success + 1;
                fundingIndex < Math.min(lines.size(), success + 15);
                fundingIndex++) {
            String value = null;
            for (String label : new String[]{"付款方式", "支付方式"}) {
                value = afterLabel(lines.get(fundingIndex), label);
                if (value != null) {
                    if (value.isEmpty() && fundingIndex + 1 < lines.size()) {
                        value = lines.get(fundingIndex + 1);
                    }
                    break;
                }
            }
            if (value == null) {
                continue;
            }
            // An unrecognised funding value means the labelled line may not be a funding method,
            // so narrowing is abandoned.
            if (!recognizedFunding(value)) {
                return lines;
            }
            // A completion or close control must also be present, on any line other than the
            // funding line. The back-to-home and back-to-merchant controls count only for the
            // second package.
            for (int controlIndex = 0; controlIndex < lines.size(); controlIndex++) {
                if (controlIndex == fundingIndex) {
                    continue;
                }
                String control = cleanStatus(lines.get(controlIndex));
                if ("完成".equals(control)
                        || "关闭".equals(control)
                        || alipay && ("返回首页".equals(control)
                        || "回首页".equals(control) || "返回商家".equals(control))) {
                    List<String> card = lines.subList(success, fundingIndex);
                    // The card must still yield an amount when its first line is treated as the
                    // success status; otherwise the full screen is used.
                    return amountEvidence(card, Arrays.asList(0)).isEmpty()
                            ? lines : card;
                }
            }
            // Only the first funding label found is considered; with no control present, the whole
            // list is returned.
            return lines;
        }
        return lines;
    }

    private static List<AmountEvidence> explicitTransactionAmounts(
            List<String> lines) {
        List<AmountEvidence> explicit = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            // Only the first matching label per line is used. Its value is read inline or from the
            // next line, and a value that does not parse is skipped, not retried with other
            // labels.
            for (String label : AMOUNT_LABELS) {
                if ("金额".equals(label)) {
                    continue;
                }
                String value = afterLabel(lines.get(index), label);
                if (value == null) {
                    continue;
                }
                if (value.isEmpty() && index + 1 < lines.size()) {
                    value = lines.get(index + 1);
                }
                String amount = parseAmount(value);
                if (amount != null) {
                    explicit.add(new AmountEvidence(
                            amount, index, label, true));
                }
                break;
            }
        }
        return explicit;
    }

    /**
     * Accepts a known wallet or balance name exactly. Otherwise it needs text of at most 100
     * letters, digits, spaces and a few brackets or dashes that names a bank or card and mentions
     * no promotion, merchant or product word.
     */
    private static boolean recognizedFunding(String value) {
        if (Arrays.asList(
                "余额", "账户余额", "支付宝余额", "余额宝", "花呗", "信用购",
                "亲情卡", "零钱", "微信零钱", "零钱通", "组合支付").contains(value)) {
            return true;
        }
        return value.length() <= 100
                && value.matches("[\\p{L}\\p{N}\\s*（）()·\\-]+")
                && containsAny(value, new String[]{
                        "银行", "农商", "信用社", "储蓄卡", "信用卡", "借记卡",
                        "尾号", "建行", "工行", "农行", "中行", "招行",
                        "交行", "邮储", "中信", "光大", "民生", "浦发",
                        "平安", "广发", "兴业", "华夏"})
                && !containsAny(value, new String[]{
                        "优惠", "积分", "商户", "收款方", "商品", "营销", "赠送"});
    }
    /**
     * Exact debit-voucher headers, or either debit pattern.
     */
    private static boolean passiveLine(String line) {
        return line.equals("微信扣费凭证")
                || line.equals("扣费凭证")
                || PASSIVE_LINE.matcher(line).matches()
                || PASSIVE_TYPE.matcher(line).matches();
    }

    /**
     * Two passes. The first marks lines holding non-payment labels (and a bare amount right after
     * such a label) as consumed. The second collects labelled and unlabelled amounts from the
     * rest, so a discount or balance figure never becomes a payment amount.
     */
    private static List<AmountEvidence> amountEvidence(
            List<String> lines, List<Integer> successIndexes) {
        List<AmountEvidence> amounts = new ArrayList<>();
        Set<Integer> consumedIndexes = new HashSet<>();
        for (int index = 0; index < lines.size(); index++) {
            for (String label : NON_PAYMENT_LABELS) {
                String value = afterLabel(lines.get(index), label);
                if (value == null) {
                    continue;
                }
                consumedIndexes.add(index);
                // A balance label right under a funding-method label is the funding source, not a
                // balance, so the amount that follows it stays eligible.
                boolean fundingLabel = label.equals("余额")
                        && index > 0
                        && Arrays.asList(
                                "付款方式", "支付方式", "扣款方式",
                                "付款账户", "支付账户")
                        .contains(lines.get(index - 1));
                if (value.isEmpty() && !fundingLabel && index + 1 < lines.size()
                        && parseAmount(lines.get(index + 1)) != null) {
                    consumedIndexes.add(index + 1);
                }
            }
        }
        for (int index = 0; index < lines.size(); index++) {
            if (consumedIndexes.contains(index)) {
                continue;
            }
            String line = lines.get(index);
            for (String label : AMOUNT_LABELS) {
                String value = afterLabel(line, label);
                if (value == null) {
                    continue;
                }
                // A label alone on its line takes its value from the next line, which may also be
                // read again later as an unlabelled amount.
                if (value.isEmpty() && index + 1 < lines.size()) {
                    value = lines.get(index + 1);
                }
                String amount = parseAmount(value);
                if (amount != null) {
                    amounts.add(new AmountEvidence(amount, index, label, true));
                }
                // Once a label is found the line is finished, even if its value did not parse, so
                // a labelled line never falls through to the unlabelled check.
                line = null;
                break;
            }
            if (line == null) {
                continue;
            }
            String amount = parseAmount(line);
            // True if the line carries ¥, ￥, CNY, RMB or 元 anywhere.
            boolean explicitCurrency = line.matches("(?i).*(?:[¥￥]|CNY|RMB|元).*");
            boolean currencyNode = index > 0
                    && lines.get(index - 1).matches("(?i)[¥￥]|CNY|RMB");
            boolean nearSuccess = false;
            for (int success : successIndexes) {
                if (Math.abs(success - index) <= 3) {
                    nearSuccess = true;
                }
            }
            // An unlabelled amount needs a currency mark, a preceding lone currency node, or a
            // decimal point within three lines of a success index. A plain "12" near a success
            // line is ignored.
            if (amount != null
                    && (explicitCurrency || currencyNode
                    || nearSuccess && line.contains("."))) {
                // bound is true only with positional support. For example "¥25.00" six lines from
                // the success status is accepted but unbound, and parse then reports
                // unbound_amount.
                amounts.add(new AmountEvidence(amount, index, "",
                        nearSuccess || currencyNode));
            }
        }
        return amounts;
    }

    /**
     * Maps a cleaned success status to a direction; transfer and peer statuses map to "".
     */
    private static String direction(String status) {
        if (Arrays.asList("退款成功", "退款已到账", "已退款").contains(status)) {
            return "REFUND";
        }
        if (Arrays.asList("收款成功", "收款到账", "已收款").contains(status)) {
            return "INCOME";
        }
        if (Arrays.asList("支付成功", "付款成功", "扣款成功", "扣费成功").contains(status)) {
            return "EXPENSE";
        }
        return "";
    }

    /**
     * Prefix matching for refund and income labels. Expense requires one of the listed paid or
     * debited labels exactly, so generic labels such as transfer or transaction amount give "".
     */
    private static String labelDirection(String label) {
        if (label.startsWith("退款") || label.startsWith("退还")) {
            return "REFUND";
        }
        if (label.startsWith("收款") || label.startsWith("实收")
                || label.startsWith("收入")) {
            return "INCOME";
        }
        if (Arrays.asList(
                "实际支付金额", "实际付款金额", "实际扣款金额",
                "实际支付", "实际付款", "实际扣款",
                "实付金额", "实付", "支付金额", "付款金额", "扣款金额").contains(label)) {
            return "EXPENSE";
        }
        return "";
    }

    /**
     * Returns a positive amount with two decimals and no sign or grouping, or null. For example
     * "-1,234.5元" becomes "1234.50", while "0.00" and anything over 9999999999.99 give null.
     */
    private static String parseAmount(String value) {
        Matcher matcher = AMOUNT.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        try {
            // The sign is dropped, so refunds and expenses yield the same magnitude and direction
            // comes only from status and labels.
            BigDecimal amount = new BigDecimal(matcher.group(1)
                    .replace(",", "").replace('－', '-')).abs();
            if (amount.signum() > 0
                    && amount.compareTo(new BigDecimal("9999999999.99")) <= 0) {
                // AMOUNT allows at most two decimals, so scaling to 2 never has to round.
                return amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Splits free text on ASCII or full-width commas and semicolons, then looks for a reference
     * field the way receiptId does. Null text gives "".
     */
    static String paymentReference(String text, String expectedKind) {
        String[] fields = (text == null ? "" : text).split("[，,；;]");
        return receiptId(normalizedLines(Arrays.asList(fields)),
                "REFUND".equals(expectedKind));
    }

    /**
     * Returns the first labelled value that looks like a reference, searching line by line. Refund
     * screens use refund labels only, so a payment reference on a refund page is not taken as the
     * refund's identity.
     */
    private static String receiptId(List<String> lines, boolean refund) {
        String[] labels = refund ? REFUND_REFERENCE_LABELS : PAYMENT_REFERENCE_LABELS;
        for (int index = 0; index < lines.size(); index++) {
            for (String label : labels) {
                String value = afterLabel(lines.get(index), label);
                if (value == null) {
                    continue;
                }
                if (value.isEmpty() && index + 1 < lines.size()) {
                    value = lines.get(index + 1);
                }
                if (RECEIPT_ID.matcher(value).matches()
                        && value.matches(".*[0-9].*")) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Returns the first merchant-labelled value, inline or on the next line, that passes
     * validMerchant; otherwise "".
     */
    private static String explicitMerchant(List<String> lines) {
        for (int index = 0; index < lines.size(); index++) {
            for (String label : MERCHANT_LABELS) {
                String value = afterLabel(lines.get(index), label);
                if (value == null) {
                    continue;
                }
                if (value.isEmpty() && index + 1 < lines.size()) {
                    value = lines.get(index + 1);
                }
                if (validMerchant(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Collects the lines just before (skipping a lone currency node) and just after each amount
     * that look like a short name. It returns one only when exactly one distinct candidate
     * remains, since two possible payees are ambiguous.
     */
    private static String adjacentMerchant(List<String> lines,
                                           List<AmountEvidence> amounts) {
        Set<String> candidates = new LinkedHashSet<>();
        for (AmountEvidence amount : amounts) {
            int before = amount.index - 1;
            if (before >= 0
                    && lines.get(before).matches("(?i)[¥￥]|CNY|RMB")) {
                before--;
            }
            for (int index : new int[]{before, amount.index + 1}) {
                if (index < 0 || index >= lines.size()) {
                    continue;
                }
                String candidate = lines.get(index);
                // Beyond validMerchant, a candidate must not be a checkout marker or chat text,
                // must be 2 to 40 name-like characters, and must avoid words common to buttons,
                // labels and funding methods.
                if (validMerchant(candidate)
                        && !CHECKOUT.contains(cleanStatus(candidate))
                        && !conversation(candidate)
                        && candidate.matches("[\\p{L}\\p{N}*·•（）()&.\\-\\s]{2,40}")
                        && !containsAny(candidate, new String[]{
                        "确认", "立即", "付款", "支付", "金额", "微信",
                        "支付宝", "商户", "收款", "账单", "订单", "红包",
                        "优惠", "余额", "用途", "说明", "备注", "返回",
                        "完成", "继续", "更多", "设置", "时间", "提示",
                        "请输入", "银行", "信用卡", "储蓄卡", "花呗",
                        "余额宝", "零钱", "推荐", "服务", "权益", "会员",
                        "积分", "领取", "商品", "消费", "查看", "点击"})) {
                    candidates.add(candidate);
                }
            }
        }
        return candidates.size() == 1 ? candidates.iterator().next() : "";
    }

    /**
     * Rejects values that are really statuses, headers, amounts, references, labelled fields or
     * timestamps, so a neighbouring field line cannot pass as a payee.
     */
    private static boolean validMerchant(String value) {
        if (value.length() < 2 || value.length() > 40 || isSummary(value)
                || parseAmount(value) != null || RECEIPT_ID.matcher(value).matches()) {
            return false;
        }
        String clean = cleanStatus(value);
        if (SUCCESS.contains(clean) || RECEIPT_HEADERS.contains(clean)) {
            return false;
        }
        if (Arrays.asList("微信支付", "支付宝", "完成", "返回", "账单",
                "付款方式", "支付方式", "扣款方式", "支付时间", "交易时间")
                .contains(clean)) {
            return false;
        }
        for (String label : new String[]{
                "商品说明", "用途", "说明", "备注", "付款说明", "订单信息", "手续费"}) {
            if (afterLabel(value, label) != null) {
                return false;
            }
        }
        for (String label : MERCHANT_LABELS) {
            if (afterLabel(value, label) != null) {
                return false;
            }
        }
        for (String label : AMOUNT_LABELS) {
            if (afterLabel(value, label) != null) {
                return false;
            }
        }
        for (String[] labels : new String[][]{PAYMENT_REFERENCE_LABELS,
                REFUND_REFERENCE_LABELS, NON_UNIQUE_ORDER_LABELS}) {
            for (String label : labels) {
                if (afterLabel(value, label) != null) {
                    return false;
                }
            }
        }
        for (String label : TIME_LABELS) {
            if (afterLabel(value, label) != null) {
                return false;
            }
        }
        return !FULL_TIME.matcher(value).find() && !MONTH_TIME.matcher(value).find();
    }

    /**
     * Returns the value after a label: "" when the line is the label alone, the trimmed rest after
     * a colon (full or half width) or space, or null when the line does not start with the label.
     * For example, a reference label followed by "：ABC123" gives "ABC123".
     */
    private static String afterLabel(String line, String label) {
        if (line.equals(label)) {
            return "";
        }
        if (line.startsWith(label + "：") || line.startsWith(label + ":")) {
            return line.substring(label.length() + 1).trim();
        }
        if (line.startsWith(label + " ")) {
            return line.substring(label.length()).trim();
        }
        return null;
    }

    /**
     * Removes one trailing exclamation mark, full or half width, so an emphasised status compares
     * equal to its table entry.
     */
    private static String cleanStatus(String status) {
        return status.replaceAll("[！!]$", "").trim();
    }

    private static boolean conversation(String line) {
        return containsAny(line, new String[]{"按住说话", "发消息", "群聊", "群公告"});
    }

    /**
     * Substring match, so a summary phrase inside a longer line still counts.
     */
    private static boolean isSummary(String line) {
        return containsAny(line, SUMMARY);
    }

    private static boolean containsAny(String line, String[] labels) {
        for (String label : labels) {
            if (line.contains(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the screen's payment time. Values after time labels are used when any exist;
     * otherwise every line is scanned, and there a line without a time is simply skipped.
     */
    private static TimeEvidence parseTime(List<String> lines, long nowMillis) {
        TimeEvidence evidence = new TimeEvidence();
        Calendar current = new GregorianCalendar(PAYMENT_ZONE, Locale.ROOT);
        current.setTimeInMillis(nowMillis);
        List<String> bound = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            for (String label : TIME_LABELS) {
                String value = afterLabel(lines.get(index), label);
                if (value == null) {
                    continue;
                }
                if (value.isEmpty() && index + 1 < lines.size()) {
                    value = lines.get(index + 1);
                }
                bound.add(value);
            }
        }
        evidence.bound = !bound.isEmpty();
        // With labels present, unlabelled timestamps elsewhere, such as a coupon expiry, are
        // ignored.
        List<String> sources = bound.isEmpty() ? lines : bound;
        for (String value : sources) {
            Matcher full = FULL_TIME.matcher(value);
            Matcher month = MONTH_TIME.matcher(value);
            Matcher relative = RELATIVE_TIME.matcher(value);
            Matcher date = DATE_ONLY.matcher(value);
            long parsed;
            boolean exact = false;
            try {
                // Patterns are tried from most to least specific, and the first that finds a match
                // in a value decides how it is read.
                if (full.find()) {
                    parsed = timestamp(Integer.parseInt(full.group(1)),
                            Integer.parseInt(full.group(2)),
                            Integer.parseInt(full.group(3)),
                            Integer.parseInt(full.group(4)),
                            Integer.parseInt(full.group(5)), full.group(6));
                    // Only a full date-time with seconds counts as exact; the month-day, relative
                    // and date-only forms leave exact false.
                    exact = full.group(6) != null;
                } else if (month.find()) {
                    int year = current.get(Calendar.YEAR);
                    parsed = timestamp(year, Integer.parseInt(month.group(1)),
                            Integer.parseInt(month.group(2)),
                            Integer.parseInt(month.group(3)),
                            Integer.parseInt(month.group(4)), month.group(5));
                    // A time that would land more than three minutes after nowMillis belongs to
                    // last year. For example, a late-December reading seen in early January would
                    // otherwise be eleven months ahead.
                    if (parsed - nowMillis > RECENT_MILLIS) {
                        parsed = timestamp(year - 1, Integer.parseInt(month.group(1)),
                                Integer.parseInt(month.group(2)),
                                Integer.parseInt(month.group(3)),
                                Integer.parseInt(month.group(4)), month.group(5));
                    }
                } else if (relative.find()) {
                    // Cloned so that stepping back a day or two leaves current untouched for later
                    // values.
                    Calendar day = (Calendar) current.clone();
                    if (relative.group(1).equals("昨天") || relative.group(1).equals("昨日")) {
                        day.add(Calendar.DATE, -1);
                    } else if (relative.group(1).equals("前天")) {
                        day.add(Calendar.DATE, -2);
                    }
                    parsed = timestamp(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                            day.get(Calendar.DAY_OF_MONTH),
                            Integer.parseInt(relative.group(2)),
                            Integer.parseInt(relative.group(3)), relative.group(4));
                } else if (date.find()) {
                    parsed = timestamp(Integer.parseInt(date.group(1)),
                            Integer.parseInt(date.group(2)),
                            Integer.parseInt(date.group(3)), 0, 0, null);
                } else {
                    // A labelled value with no recognisable time makes the evidence invalid.
                    if (!bound.isEmpty()) {
                        evidence.invalid = true;
                    }
                    parsed = 0L;
                }
            } catch (RuntimeException exception) {
                // timestamp throws on fields the calendar rejects, such as month 13 or minute 75,
                // so the value is marked invalid and skipped.
                evidence.invalid = true;
                continue;
            }
            if (parsed > 0L) {
                // Two different times are contradictory evidence. The last parsed value is still
                // kept in millis and exact.
                if (evidence.millis > 0L && evidence.millis != parsed) {
                    evidence.invalid = true;
                }
                evidence.millis = parsed;
                evidence.exact = exact;
            }
        }
        return evidence;
    }

    /**
     * Builds epoch millis in PAYMENT_ZONE from a 1-based month, with seconds defaulting to 0.
     */
    private static long timestamp(int year, int month, int day,
                                  int hour, int minute, String seconds) {
        Calendar calendar = new GregorianCalendar(PAYMENT_ZONE, Locale.ROOT);
        // Clearing resets the milliseconds and all other fields, so the same inputs always give
        // the same value.
        calendar.clear();
        // Non-lenient mode makes getTimeInMillis throw for out-of-range fields instead of rolling
        // them over, e.g. day 32 is not turned into the next month.
        calendar.setLenient(false);
        calendar.set(year, month - 1, day, hour, minute,
                seconds == null ? 0 : Integer.parseInt(seconds));
        return calendar.getTimeInMillis();
    }
}
