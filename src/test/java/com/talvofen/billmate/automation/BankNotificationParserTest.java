/*
 * Runs BankNotificationParser.parse over notification texts and checks each Result's amount, kind,
 * counterparty, account hint, rejection reason, review flag and identity. Both helpers fix the
 * title and leave the group and summary flags false. parse posts one second before NOW, while at
 * lets a case choose the posting time and the recovered flag.
 */
package com.talvofen.billmate.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BankNotificationParserTest {
    /**
     * A fixed clock, so every posting time in the time rules is measured against the same now.
     */
    private static final long NOW = 1_700_000_000_000L;
    private static final String CMB = "cmb.pb";

    private static BankNotificationParser.Result parse(String pkg, String text) {
        return BankNotificationParser.parse(pkg, "动账提醒", text, false, false, NOW - 1000L, NOW, false);
    }

    private static BankNotificationParser.Result at(String text, long postedAt, boolean recovered) {
        return BankNotificationParser.parse(CMB, "动账提醒", text, false, false, postedAt, NOW, recovered);
    }

    @Test
    public void amountFormsAndAmbiguity() {
        // Each case shows one amount rule: thousands separators are dropped and a balance is
        // ignored, an available limit is ignored, a repeated equal amount counts once, and whole
        // or one-decimal amounts get two decimals, so 7.5 gives 7.50.
        String[][] cases = {
                {"您尾号1234的储蓄卡12:30支出人民币1,234.50元，余额5,000.00元", "1234.50"},
                {"您的账户消费¥12，可用额度800元", "12.00"},
                {"交易金额：88 收入RMB 88.00", "88.00"},
                {"您的账户扣款CNY7.5", "7.50"},
                {"您的账户支出30元", "30.00"},
        };
        for (String[] c : cases) {
            BankNotificationParser.Result result = parse(CMB, c[0]);
            assertTrue(c[0] + " -> " + result.rejection, result.accepted());
            assertEquals(c[0], c[1], result.amount);
        }
        // A second amount that is neither a balance nor a limit, such as a fee, makes the amount
        // ambiguous, and nothing is accepted.
        assertEquals("amount_ambiguous", parse(CMB, "您的账户支出100.00元，手续费2.00元").rejection);
        assertEquals("amount_missing", parse(CMB, "您的账户有一笔消费，请查看").rejection);
    }

    @Test
    public void kindsCounterpartiesAndRejections() {
        BankNotificationParser.Result expense = parse(CMB, "您尾号1234的储蓄卡12:30在美团快捷支付人民币35.00元");
        // The account hint is the bank's name followed by the card tail in parentheses; without a
        // tail in the text only the name remains, as in the income case.
        assertEquals("EXPENSE|美团|招商银行(1234)",
                expense.kind + "|" + expense.merchant + "|" + expense.accountHint);
        BankNotificationParser.Result income = parse(CMB, "您的账户12:30转入人民币200.00元，付款人：张三");
        assertEquals("INCOME|张三|招商银行", income.kind + "|" + income.merchant + "|" + income.accountHint);
        assertEquals("INCOME", parse(CMB, "您的账户收入(支付宝转账)人民币50.00元").kind);
        assertEquals("星巴克", parse(CMB, "您的储蓄卡在10月1日12:30在星巴克消费人民币38.00元").merchant);
        // A counterparty's name is not the transaction's wording; points named beside a purchase keep it.
        BankNotificationParser.Result named = parse("com.yitong.mbank.psbc", "【邮储银行】您尾号2046账户05月12日12:01"
                + "转入人民币300.00元，对方户名：财付通支付科技有限公司，余额5,300.00元。");
        assertEquals("INCOME|财付通支付科技有限公司|邮储银行(2046)", named.kind + "|" + named.merchant + "|" + named.accountHint);
        BankNotificationParser.Result points = parse(CMB, "您尾号6621信用卡消费128.00元，商户：星河影城，本次积分+128");
        // The points figure after the purchase does not replace the 128.00 purchase amount.
        assertEquals("EXPENSE|星河影城|128.00", points.kind + "|" + points.merchant + "|" + points.amount);
        BankNotificationParser.Result refund = parse("com.icbc", "您尾号5678的信用卡消费退款人民币20.00元");
        // A refund with no named counterparty uses the bank's own name as the merchant.
        assertEquals("REFUND|工商银行|工商银行(5678)",
                refund.kind + "|" + refund.merchant + "|" + refund.accountHint);
        // Naming its own bank beside another one is fine; 邮政储蓄 is the postal bank's own name.
        assertTrue(parse(CMB, "招商银行：您向建设银行尾号5678转出10.00元").accepted());
        assertTrue(parse("com.yitong.mbank.psbc", "中国邮政储蓄银行：您的账户消费10.00元").accepted());

        // Each row is the package, the text and the expected rejection; the text is also the
        // assertion message.
        String[][] rejected = {
                {CMB, "建设银行：您尾号1234的储蓄卡消费人民币10.00元", "bank_mismatch"},
                {CMB, "您的验证码为123456，本次支付10.00元", "bank_unsupported_transaction"},
                {CMB, "您的账户已开通短信提醒服务", "bank_unsupported_transaction"},
                {CMB, "积分抽奖活动开始啦", "promotion_only"},
                {"com.bankcomm.Bankcomm", "【交通银行】周末美食节：信用卡消费满100元立减20元，点击报名参加活动", "promotion_only"},
                {CMB, "您的本期账单已出，应还1,000.00元", "aggregate_summary"},
                {CMB, "您尾号1234的卡支付人民币30.00元失败", "not_completed"},
                {"com.tencent.mm", "您的账户支出30元", "unsupported_source"},
        };
        for (String[] c : rejected) {
            assertEquals(c[1], c[2], parse(c[0], c[1]).rejection);
        }
        // Setting either flag rejects the notification as group_or_summary, although its text
        // would be accepted with both flags false.
        assertEquals("group_or_summary", BankNotificationParser.parse(CMB, "动账提醒", "您的账户支出30元",
                true, false, NOW, NOW, false).rejection);
        assertEquals("group_or_summary", BankNotificationParser.parse(CMB, "动账提醒", "您的账户支出30元",
                false, true, NOW, NOW, false).rejection);
    }

    @Test
    public void timeRulesReviewAndIdentity() {
        String text = "您尾号1234的储蓄卡10月1日12:30支出人民币30.00元";
        // A posting time of 0, or one more than 120 seconds ahead of now, is invalid; 60 seconds
        // ahead is accepted and used as the occurrence time.
        assertEquals("bank_invalid_time", at(text, 0L, false).rejection);
        assertEquals("bank_invalid_time", at(text, NOW + 120001L, false).rejection);
        BankNotificationParser.Result ahead = at(text, NOW + 60000L, false);
        assertTrue(ahead.accepted());
        assertFalse(ahead.requiresReview);
        assertEquals("", ahead.reviewReason);
        assertEquals(NOW + 60000L, ahead.occurredAtMillis);

        // Three minutes late needs review as delayed_notification, and the recovered flag turns
        // the reason into listener_recovered.
        BankNotificationParser.Result late = at(text, NOW - 180000L, false);
        assertTrue(late.requiresReview);
        assertEquals("delayed_notification", late.reviewReason);
        assertEquals("listener_recovered", at(text, NOW - 180000L, true).reviewReason);

        String identity = at(text, NOW, false).identity;
        // Posting times 5 seconds apart give the same identity, while changing the clock time or
        // the card tail in the text changes it.
        assertEquals(identity, at(text, NOW - 5000L, false).identity);
        assertNotEquals(identity, at(text.replace("12:30", "12:31"), NOW, false).identity);
        assertNotEquals(identity, at(text.replace("1234", "4321"), NOW, false).identity);
    }
}
