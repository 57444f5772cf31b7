/*
 * Checks PaymentScreenParser against lists of on-screen text lines, as the screen's nodes give
 * them. Each test calls parse, checkout or the smaller helpers and asserts the fields derived from
 * those lines. Every parse uses the fixed NOW, so the time checks give the same result on every
 * run. receipt() builds a complete WeChat receipt, and each case swaps or drops one line to test
 * one rule. A null result means the screen was rejected outright, while reviewReason names why a
 * result that was kept is flagged.
 */
package com.talvofen.billmate.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PaymentScreenParserTest {
    /**
     * Only this package is parsed in these tests; completeReceiptNeedsNoReview shows that another
     * package gives null.
     */
    private static final String WECHAT = "com.tencent.mm";
    /** 2025-03-15 12:00:00 in Asia/Shanghai. */
    private static final long NOW = 1742011200000L;
    /**
     * This is thirty seconds before NOW and has seconds, so it parses to NOW - 30000 with
     * exactTime true.
     */
    private static final String TIME = "支付时间：2025-03-15 11:59:30";
    /**
     * The transaction number the tests expect as receiptId; receiptRules shows that a merchant
     * order number is not taken in its place.
     */
    private static final String REF = "交易单号：4200001234567890";

    /** A WeChat receipt: status, amount, payee, time and reference lines (null drops one). */
    private static PaymentScreenParser.Result receipt(String status, String amount, String time, String reference) {
        // Arrays.asList keeps a null as an element, so a dropped line still reaches the parser as
        // null; the missing-time case shows that the parser skips it.
        return PaymentScreenParser.parse(WECHAT,
                Arrays.asList(status, amount, "收款方：瑞幸咖啡", time, reference), NOW);
    }

    @Test
    public void completeReceiptNeedsNoReview() {
        PaymentScreenParser.Result result = receipt("付款成功", "¥25.00", TIME, REF);
        assertEquals("25.00", result.amount);
        assertEquals("EXPENSE", result.kind);
        assertEquals("瑞幸咖啡", result.merchant);
        assertEquals("4200001234567890", result.receiptId);
        assertEquals(NOW - 30_000L, result.occurredAtMillis);
        assertTrue(result.exactTime);
        assertFalse(result.requiresReview);
        assertNull(PaymentScreenParser.parse("com.other.app", Arrays.asList("付款成功", "¥25.00"), NOW));
    }

    @Test
    public void amountRules() {
        // Pieces split over nodes are rejoined; grouped thousands are read.
        assertEquals("25.00", PaymentScreenParser.parse(WECHAT,
                Arrays.asList("付款成功", "¥", "25", ".00", "收款方：瑞幸咖啡", TIME, REF), NOW).amount);
        // The thousands comma is removed, so ¥1,234.50 gives 1234.50.
        assertEquals("1234.50", receipt("付款成功", "¥1,234.50", TIME, REF).amount);
        // Order total and discount are not the payment; the paid label wins.
        PaymentScreenParser.Result paid = PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "付款成功", "订单金额 ¥30.00", "优惠 -¥5.00", "实付金额 ¥25.00", "收款方：瑞幸咖啡", TIME, REF), NOW);
        // An order total, a negative discount and a paid label all carry amounts, and the labelled
        // 25.00 wins without review.
        assertEquals("25.00", paid.amount);
        assertFalse(paid.requiresReview);
        // An unlabelled ¥20.00 beside a labelled ¥25.00 is flagged as ambiguous rather than
        // settled by the label.
        assertEquals("multiple_amounts", PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "付款成功", "¥20.00", "实付金额 ¥25.00", "收款方：瑞幸咖啡", TIME, REF), NOW).reviewReason);
        // A currency amount far from the status line is not bound to it.
        assertEquals("unbound_amount", PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "付款成功", "收款方：瑞幸咖啡", TIME, REF, "¥25.00"), NOW).reviewReason);
        // Three decimal places, or an amount with no currency sign, give null rather than a
        // flagged result.
        assertNull(receipt("付款成功", "¥25.345", TIME, REF));
        assertNull(receipt("付款成功", "共计 25.00", TIME, REF));
    }

    @Test
    public void directionRules() {
        assertEquals("INCOME", receipt("收款成功", "¥25.00", TIME, REF).kind);
        PaymentScreenParser.Result refund = PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "退款成功", "退款金额 ¥25.00", "收款方：瑞幸咖啡", TIME, "微信退款单号：RF2025031500001"), NOW);
        assertEquals("REFUND", refund.kind);
        assertEquals("RF2025031500001", refund.receiptId);
        assertFalse(refund.requiresReview);
        // A neutral success status still defaults to EXPENSE, but the result is flagged.
        PaymentScreenParser.Result undirected = receipt("交易成功", "¥25.00", TIME, REF);
        assertEquals("EXPENSE", undirected.kind);
        assertEquals("unknown_direction", undirected.reviewReason);
        // A pay status paired with an income-labelled amount is flagged rather than resolved
        // either way.
        assertEquals("conflicting_direction", receipt("支付成功", "收款金额 ¥25.00", TIME, REF).reviewReason);
        assertEquals("transfer_direction", receipt("转账成功", "¥25.00", TIME, REF).reviewReason);
        PaymentScreenParser.Result debit = PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "扣费成功", "自动扣费", "¥25.00", "收款方：瑞幸咖啡", TIME, REF), NOW);
        // Auto-debit text sets paymentFlow and flags the result even though every other field is
        // complete.
        assertEquals("AUTO_DEBIT", debit.paymentFlow);
        assertEquals("passive_debit", debit.reviewReason);
    }

    @Test
    public void timeRules() {
        PaymentScreenParser.Result minute = receipt("付款成功", "¥25.00", "支付时间：2025-03-15 11:59", REF);
        // 11:59 without seconds is 60 s before NOW, so the result is NOW - 60000, flagged for the
        // missing seconds.
        assertEquals(NOW - 60_000L, minute.occurredAtMillis);
        assertEquals("partial_payment_time", minute.reviewReason);
        // A today prefix resolves to the date of NOW, which gives the same NOW - 60000.
        assertEquals(NOW - 60_000L, receipt("付款成功", "¥25.00", "支付时间：今天 11:59", REF).occurredAtMillis);
        // Ten minutes before NOW is already historical, while TIME, 30 s before, is not, so the
        // cutoff lies between those two.
        assertEquals("historical_payment",
                receipt("付款成功", "¥25.00", "支付时间：2025-03-15 11:50:00", REF).reviewReason);
        assertEquals("historical_payment", receipt("付款成功", "¥25.00", "支付时间：昨天 11:59", REF).reviewReason);
        assertEquals("future_payment",
                receipt("付款成功", "¥25.00", "支付时间：2025-03-15 12:10:00", REF).reviewReason);
        assertEquals("invalid_payment_time",
                receipt("付款成功", "¥25.00", "支付时间：2025-02-30 11:59:30", REF).reviewReason);
        // February 30 is flagged, not rolled into March, and a relative word that is not a known
        // day is flagged the same way.
        assertEquals("invalid_payment_time", receipt("付款成功", "¥25.00", "支付时间：刚刚", REF).reviewReason);
        PaymentScreenParser.Result missing = receipt("付款成功", "¥25.00", null, REF);
        assertEquals("missing_payment_time", missing.reviewReason);
        // With no time line, the result falls back to NOW itself.
        assertEquals(NOW, missing.occurredAtMillis);
        // A timestamp without the payment-time label is not bound to the payment.
        assertEquals("unbound_payment_time",
                receipt("付款成功", "¥25.00", "2025-03-15 11:59:30", REF).reviewReason);
        // A month-day time read just after New Year belongs to the year before.
        PaymentScreenParser.Result newYear = PaymentScreenParser.parse(WECHAT,
                Arrays.asList("付款成功", "¥25.00", "收款方：瑞幸咖啡", "支付时间：12-31 23:59", REF),
                1767196860000L);
        // NOW is 120000 ms, two minutes, after 23:59, so it is just past midnight and the year
        // before is used: 1767196860000 - 120000 = 1767196740000.
        assertEquals(1767196740000L, newYear.occurredAtMillis);
    }

    @Test
    public void receiptRules() {
        PaymentScreenParser.Result orderOnly = receipt("付款成功", "¥25.00", TIME, "商户单号：M2025031500001");
        // A merchant order number alone gives an empty receiptId and flags the receipt as missing.
        assertEquals("", orderOnly.receiptId);
        assertEquals("missing_receipt", orderOnly.reviewReason);
        // A transaction number made only of letters is not taken.
        assertEquals("", receipt("付款成功", "¥25.00", TIME, "交易单号：ABCDEFGHIJKL").receiptId);
        // A label and its number split by a line break within one text still bind.
        assertEquals("4200001234567890", receipt("付款成功", "¥25.00", TIME, "交易单号\n4200001234567890").receiptId);
        // In a combined text, the transaction number is chosen over the merchant number for an
        // expense, while for REFUND that same label gives empty.
        assertEquals("4200001234567890", PaymentScreenParser.paymentReference(
                "微信支付，商户单号：M2025031500001，交易单号：4200001234567890", "EXPENSE"));
        assertEquals("", PaymentScreenParser.paymentReference(
                "交易单号：4200001234567890", "REFUND"));
    }

    @Test
    public void checkoutAndScreenKinds() {
        PaymentScreenParser.Checkout checkout = PaymentScreenParser.checkout(
                Arrays.asList("向瑞幸咖啡付款", "¥25.00", "收款方：瑞幸咖啡", "确认付款"));
        // The title and the payee line both name the merchant, so explicitMerchant is true.
        assertEquals("25.00", checkout.amount);
        assertEquals("瑞幸咖啡", checkout.merchant);
        assertTrue(checkout.explicitMerchant);
        // An amount inside the submit button's text is read as the checkout amount.
        assertEquals("18.00", PaymentScreenParser.checkout(Arrays.asList("便利蜂", "立即支付 ¥18.00")).amount);
        // Two different amounts give no checkout, and a success status marks the screen as a
        // receipt, not a checkout.
        assertNull(PaymentScreenParser.checkout(Arrays.asList("确认付款", "¥25.00", "¥30.00")));
        assertNull(PaymentScreenParser.checkout(Arrays.asList("支付成功", "¥25.00", "确认付款")));
        assertTrue(PaymentScreenParser.isPaymentSubmitAction("立即支付 ¥12.50"));
        // Without a currency sign and decimals, the text is not taken as a submit action.
        assertFalse(PaymentScreenParser.isPaymentSubmitAction("支付 12"));
        assertTrue(PaymentScreenParser.isHistoryOrSummary(Arrays.asList("账单", "瑞幸咖啡")));
        assertTrue(PaymentScreenParser.blocksActiveAction(Arrays.asList("张三", "按住说话")));
        // A receipt shown inside bill details is flagged even when every field is present.
        assertEquals("historical_view", PaymentScreenParser.parse(WECHAT, Arrays.asList(
                "账单详情", "付款成功", "¥25.00", "收款方：瑞幸咖啡", TIME, REF), NOW).reviewReason);
    }
}
