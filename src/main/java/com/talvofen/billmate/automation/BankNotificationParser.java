/*
 * Checks a bank notification against a fixed chain of gates and, if all of them pass, extracts one
 * transaction from it. parse rejects first by source package, group or app-generated flags and
 * post time, then by bank mismatch and the keyword lists, in that order, so the first gate that
 * fails names the rejection. It then picks the kind from the wording and requires exactly one
 * distinct amount from the two amount patterns. Card digits, counterparty and a time string come
 * from the first matches in the text. Static helpers from PaymentNotificationParser supply the
 * number pattern, text bounding, keyword search and amount normalisation.
 */
package com.talvofen.billmate.automation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.talvofen.billmate.automation.PaymentNotificationParser.NUMBER;
import static com.talvofen.billmate.automation.PaymentNotificationParser.bounded;
import static com.talvofen.billmate.automation.PaymentNotificationParser.contains;
import static com.talvofen.billmate.automation.PaymentNotificationParser.plainAmount;

/**
 * Turns a bank app's account notification into one amount with its kind, card and counterparty,
 * or a rejection reason. Like the wallet parser, it refuses anything that is not one clearly
 * completed transaction.
 */
public final class BankNotificationParser {
    /**
     * Immutable outcome of parse. An accepted result carries the parsed fields and an empty
     * rejection; a rejected one has only the reason set, and every other field is empty, zero or
     * false.
     */
    public static final class Result {
        public final String amount;
        public final String kind;
        public final String merchant;
        public final String accountHint;
        public final long occurredAtMillis;
        public final boolean requiresReview;
        public final String reviewReason;
        public final String identity;
        public final String rejection;

        private Result(String amount, String kind, String merchant, String accountHint,
                long occurredAtMillis, boolean requiresReview, String reviewReason,
                String identity, String rejection) {
            this.amount = amount;
            this.kind = kind;
            this.merchant = merchant;
            this.accountHint = accountHint;
            this.occurredAtMillis = occurredAtMillis;
            this.requiresReview = requiresReview;
            this.reviewReason = reviewReason;
            this.identity = identity;
            this.rejection = rejection;
        }

        /**
         * An empty rejection string means the fields hold a parsed transaction.
         */
        public boolean accepted() {
            return rejection.isEmpty();
        }
    }

    /**
     * Maps each supported package name to a bank name. That name is searched for in the text and
     * is also the fallback account hint and merchant.
     */
    private static final Map<String, String> BANKS = new LinkedHashMap<>();
    static {
        BANKS.put("cmb.pb", "招商银行");
        BANKS.put("com.chinamworld.main", "建设银行");
        BANKS.put("com.icbc", "工商银行");
        BANKS.put("com.android.bankabc", "农业银行");
        BANKS.put("com.chinamworld.bocmbci", "中国银行");
        BANKS.put("com.bankcomm.Bankcomm", "交通银行");
        BANKS.put("com.yitong.mbank.psbc", "邮储银行");
    }
    /**
     * An amount with a currency prefix or a 元 suffix. The number sits in group 1 for the prefix
     * form and in group 2 for the suffix form, and amounts() reads them in that order.
     */
    private static final Pattern CURRENCY_AMOUNT = Pattern.compile(
            "(?:人民币|RMB|CNY|[¥￥])\\s*" + NUMBER + "|" + NUMBER + "\\s*元",
            Pattern.CASE_INSENSITIVE);
    /**
     * An amount after a transaction label. A bracketed note of up to eight characters and an
     * optional colon may sit between the label and the number.
     */
    private static final Pattern LABELLED_AMOUNT = Pattern.compile(
            "(?:交易金额|金额|支出|收入|消费|存入|转入|转出|入账|扣款|付款|支付|退款)"
                    + "\\s*(?:[（(][^）)]{0,8}[）)])?\\s*[:：]?\\s*" + NUMBER);
    /**
     * Exactly four card digits after a tail-number word or after two or more asterisks. The
     * lookahead keeps a longer digit run from yielding its first four digits.
     */
    private static final Pattern CARD_DIGITS = Pattern.compile(
            "(?:尾号|末四位|后四位|[*＊]{2,})\\s*[:：]?\\s*([0-9]{4})(?![0-9])");
    /**
     * A clock time with optional seconds, with an optional month-day date in front of it. Only the
     * first match feeds the identity.
     */
    private static final Pattern TIME_TEXT = Pattern.compile(
            "(?:[0-9]{1,2}月[0-9]{1,2}日)?\\s*[0-9]{1,2}[:：][0-9]{2}(?:[:：][0-9]{2})?");
    /**
     * A labelled counterparty, optionally followed by 名称. The value runs up to the next comma,
     * full stop, semicolon or line break.
     */
    private static final Pattern COUNTERPARTY_FIELD = Pattern.compile(
            "(?:商户|交易对方|对方户名|对方账户|对方|收款方|付款方|付款人)(?:名称)?\\s*[:：]\\s*([^，,。；;\\r\\n]+)");
    /**
     * The shortest run of one to thirty characters between 在 or 向 and a payment verb. The
     * lookahead stops a digit from starting the name.
     */
    private static final Pattern COUNTERPARTY_PLACE = Pattern.compile(
            "(?:在|向)(?![0-9])([^，,。；;\\r\\n]{1,30}?)(?:快捷支付|网上支付|消费|支付|付款|转账|转入|转出|扣款)");
    private static final String[] SUMMARY = {
            "本期账单", "账单已出", "月度账单", "本月账单", "账单汇总", "本月支出",
            "本月收入", "累计支出", "累计消费", "累计收入", "收支汇总", "对账单"
    };
    private static final String[] NOT_FINISHED = {
            "失败", "未成功", "已撤销", "已冲正", "处理中", "待入账", "预授权", "即将扣款",
            "待扣款", "待还款", "已冻结"
    };
    private static final String[] UNSUPPORTED = {"验证码", "动态密码", "校验码", "登录"};
    private static final String[] REFUNDS = {"退款", "退货", "退回"};
    private static final String[] EXPENSES = {
            "支出", "消费", "支付", "付款", "扣款", "扣费", "转出", "取款", "取现"
    };
    private static final String[] INCOMES = {"收入", "存入", "转入", "入账", "汇入", "到账", "代发", "工资"};
    private static final String[] PROMOTION = {"优惠", "活动", "积分", "抽奖", "红包", "领取", "权益"};
    /**
     * Calls to join an offer; unlike points or a discount, a completed transaction does not name them.
     */
    private static final String[] OFFER = {"活动", "抽奖", "报名", "领取"};
    /**
     * An amount right after one of these words is a balance or a reward, not the transaction.
     */
    private static final String[] NON_TRANSACTION_AMOUNT = {"余额", "额度", "积分", "优惠", "立减"};

    private BankNotificationParser() {
    }

    /**
     * Null, or any package that is not a key of BANKS, gives false.
     */
    public static boolean supportedPackage(String packageName) {
        return packageName != null && BANKS.containsKey(packageName);
    }

    private static Result reject(String rejection) {
        return new Result("", "", "", "", 0L, false, "", "", rejection);
    }

    /**
     * nowMillis is compared with postedAt both for the future-time rejection and for the delay
     * review, so the two values must come from the same clock.
     */
    public static Result parse(String packageName, String title, String text, boolean group,
            boolean appGenerated, long postedAt, long nowMillis, boolean recovered) {
        if (!supportedPackage(packageName)) {
            return reject("unsupported_source");
        }
        if (group || appGenerated) {
            return reject("group_or_summary");
        }
        // A post time more than two minutes ahead of now cannot be the transaction's time.
        if (postedAt <= 0 || postedAt - nowMillis > 120000L) {
            return reject("bank_invalid_time");
        }
        String bank = BANKS.get(packageName);
        // The trimmed title is joined to the text by a line break. That break also ends a field
        // for the counterparty patterns and for the amount look-back window.
        String content = bounded(title, 240).trim() + "\n" + bounded(text, 8 * 1024);
        // Rejects only text that names another bank without naming its own. A notice from the 招商银行
        // package that mentions 建设银行 but not 招商银行 is refused, while one that names both banks
        // passes.
        if (!namesOwnBank(content, bank) && namesOtherBank(content, bank)) {
            return reject("bank_mismatch");
        }
        // The keyword gates run in this order. Text that holds both a summary word and 失败
        // therefore reports aggregate_summary.
        if (contains(content, SUMMARY)) {
            return reject("aggregate_summary");
        }
        if (contains(content, NOT_FINISHED)) {
            return reject("not_completed");
        }
        if (contains(content, UNSUPPORTED)) {
            return reject("bank_unsupported_transaction");
        }
        if (contains(content, OFFER)) {
            return reject("promotion_only");
        }
        final String kind;
        // 付款方 and 付款人 name the payer of an income, and 支付宝 or a counterparty field a counterparty;
        // neither is spending wording.
        String wording = COUNTERPARTY_FIELD.matcher(content).replaceAll("").replaceAll("付款[方人]|支付宝", "");
        // Refund wins, since refund notices also name the original spending.
        if (contains(wording, REFUNDS)) {
            kind = "REFUND";
        } else if (contains(wording, EXPENSES)) {
            kind = "EXPENSE";
        } else if (contains(wording, INCOMES)) {
            kind = "INCOME";
        } else {
            // Reached only when no kind word is left. OFFER has already rejected 活动, 抽奖 and 领取, so
            // only 优惠, 积分, 红包 or 权益 can still make this promotion_only.
            return reject(contains(content, PROMOTION) ? "promotion_only" : "bank_unsupported_transaction");
        }

        // Both patterns feed one set, so a value found by each counts once. In 消费12.50元，余额300.00元
        // the currency pattern finds 12.50 and 300.00, and the 余额 before 300.00 drops it. The
        // label pattern finds 12.50 again, which leaves a single value.
        Set<String> amounts = amounts(CURRENCY_AMOUNT, content);
        amounts.addAll(amounts(LABELLED_AMOUNT, content));
        if (amounts.isEmpty()) {
            return reject("amount_missing");
        }
        // Two distinct values, neither of them preceded by a balance or reward word, leave no way
        // to pick one. The notice is refused rather than guessed.
        if (amounts.size() != 1) {
            return reject("amount_ambiguous");
        }
        String amount = amounts.iterator().next();

        // Only the first card match counts. With the digits 1234 the hint becomes the bank name
        // followed by (1234); with no match it is the bank name alone.
        Matcher card = CARD_DIGITS.matcher(content);
        String digits = card.find() ? card.group(1) : "";
        String accountHint = digits.isEmpty() ? bank : bank + "(" + digits + ")";
        String merchant = counterparty(content);
        if (merchant.isEmpty()) merchant = bank;

        Matcher time = TIME_TEXT.matcher(content);
        String timeText = time.find() ? time.group().trim() : "";
        // A notice posted more than two minutes before now is kept but flagged. Posting 180000 ms
        // earlier gives delayed_notification, and a recovered listener takes precedence as the
        // reason.
        boolean review = recovered || nowMillis - postedAt > 120000L;
        String reviewReason = recovered ? "listener_recovered" : review ? "delayed_notification" : "";
        // The identity joins kind, amount, card digits and time text with |. Missing digits or
        // time leave empty slots, as in EXPENSE|amount||.
        return new Result(amount, kind, merchant, accountHint, postedAt, review, reviewReason,
                kind + "|" + amount + "|" + digits + "|" + timeText, "");
    }

    private static boolean namesOwnBank(String content, String bank) {
        return content.contains(bank) || ("邮储银行".equals(bank) && content.contains("邮政储蓄"));
    }

    private static boolean namesOtherBank(String content, String bank) {
        // The known banks are the funding-account list, where 邮政储蓄 is the postal bank's other name.
        for (String other : PaymentFundingAccount.BANKS) {
            if (!other.equals(bank) && content.contains(other)) return true;
        }
        return false;
    }

    /**
     * Tries the labelled field before the place pattern and looks only at the first match of each.
     * Brackets and quotes are stripped, and an empty remainder falls through to the next pattern.
     * Names longer than 60 characters are cut to 60.
     */
    private static String counterparty(String content) {
        for (Pattern pattern : new Pattern[] {COUNTERPARTY_FIELD, COUNTERPARTY_PLACE}) {
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                String name = matcher.group(1).replaceAll("[【】\\[\\]“”\"]", "").trim();
                if (!name.isEmpty()) return name.length() > 60 ? name.substring(0, 60) : name;
            }
        }
        return "";
    }

    /**
     * Collects every distinct normalised amount the pattern finds, in order of appearance. It
     * skips any match whose own field shows a balance or reward word shortly before it.
     */
    private static Set<String> amounts(Pattern pattern, String text) {
        Set<String> values = new LinkedHashSet<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int fieldStart = 0;
            // The field starts just after the last separator before the match. With no separator,
            // lastIndexOf gives -1 and the field starts at 0.
            for (char separator : new char[] {'\n', '，', ',', '；', ';', '。'}) {
                fieldStart = Math.max(fieldStart, text.lastIndexOf(separator, start - 1) + 1);
            }
            // Looks back at most 18 characters and never past the field start. A 余额 in an earlier
            // clause therefore does not cancel a later amount.
            if (contains(text.substring(Math.max(fieldStart, start - 18), start), NON_TRANSACTION_AMOUNT)) {
                continue;
            }
            // An empty result from plainAmount is dropped rather than counted.
            String amount = plainAmount(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            if (!amount.isEmpty()) {
                values.add(amount);
            }
        }
        return values;
    }
}
