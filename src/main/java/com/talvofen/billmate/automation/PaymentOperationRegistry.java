/*
 * Tracks at most one payment operation at a time, in a single static slot shared by every method
 * under the class lock, and decides whether screens, captures and notifications belong to it.
 * begin opens or continues the operation; visit, checkoutEvidence and submitted refresh it as
 * screens change; committed records the accepted result and marks the operation completed once an
 * active, unreviewed result arrives. After that, referenceForCapture and notificationReference
 * return the operation id only while the new evidence stays consistent with what was recorded, and
 * "" otherwise. Detail pages on another window get in only through a short grant that
 * authorizeDetail opens and referenceForCapture consumes.
 */
package com.talvofen.billmate.automation;

import java.util.UUID;

/** Keeps payment evidence paths tied to the same current operation. */
final class PaymentOperationRegistry {
    /**
     * Age limit counted from beganAt, checked by matches on every call.
     */
    private static final long OPERATION_TTL = 60_000L;
    /**
     * Lifetime of a detail grant, counted from detailAt.
     */
    private static final long DETAIL_TTL = 15_000L;
    /**
     * Limits the notification's age, the time since completion and the time since submission, each
     * separately.
     */
    private static final long NOTIFICATION_TTL = 15_000L;
    /**
     * Each method that reads or writes this slot or its fields is synchronized on the class, so
     * all access happens under one lock.
     */
    private static Operation current;

    private PaymentOperationRegistry() {}

    /**
     * Mutable state of one operation; id is fixed at creation so later evidence can name the
     * operation it belongs to.
     */
    private static final class Operation {
        final String id = UUID.randomUUID().toString();
        final String owner;
        final String pkg;
        final long beganAt;
        /**
         * Updated by begin, by visit while not completed, by committed, and when a detail grant is
         * consumed.
         */
        int window;
        String amount;
        String merchant;
        String account = "";
        boolean completed;
        long completedAt;
        String paymentReference = "";
        Operation(String owner, String pkg, long beganAt, int window, String amount, String merchant) {
            this.owner = owner; this.pkg = pkg; this.beganAt = beganAt; this.window = window; this.amount = amount; this.merchant = merchant;
        }
        boolean explicitCheckoutMerchant;
        String notification = "";
        long submittedAt;
        /**
         * detailPending is set by authorizeDetail and turned into detailAccepted when
         * referenceForCapture consumes the grant; detailAt starts the DETAIL_TTL clock.
         */
        long detailAt;
        boolean detailAccepted;
        boolean detailPending;
    }

    /**
     * An empty owner never matches, and a now earlier than beganAt fails. With beganAt 1000, now
     * 61000 matches (age 60000) but 61001 does not.
     */
    private static boolean matches(String owner, String pkg, long now) {
        return current != null && !owner.isEmpty()
            && current.owner.equals(owner) && current.pkg.equals(pkg)
            && now >= current.beganAt && now - current.beganAt <= OPERATION_TTL;
    }

    static synchronized String begin(
        String owner, String pkg, long now, int window, String amount,
        String merchant
    ) {
        if (owner.isEmpty()) return "";
        // An empty amount or a non-specific merchant on either side counts as compatible. With a
        // current amount of "12.00", begin with "12.00" or "" continues; "13.00" starts a new
        // operation with a new id.
        boolean continuing = matches(owner, pkg, now) && !current.completed
            && (amount.isEmpty() || current.amount.isEmpty()
                || amount.equals(current.amount))
            && (!specific(merchant) || !specific(current.merchant)
                || merchant.equals(current.merchant));
        // A new operation drops all previous state, including completion and receipt.
        if (!continuing) current = new Operation(owner, pkg, now, window, amount, merchant);
        // Only non-empty amounts and specific merchants overwrite, so a later call with less
        // detail keeps what is known.
        if (!amount.isEmpty()) current.amount = amount;
        if (specific(merchant)) current.merchant = merchant;
        current.window = window;
        return current.id;
    }

    static synchronized void clear() { current = null; }

    static synchronized void checkoutEvidence(
        String id, String account, boolean explicitMerchant
    ) {
        // Evidence for any id other than the current one is ignored.
        if (current == null || !current.id.equals(id)) return;
        current.account = account;
        current.explicitCheckoutMerchant = explicitMerchant;
    }

    static synchronized void submitted(String id, long at) {
        if (current != null && current.id.equals(id) && !current.completed)
            current.submittedAt = at;
    }

    static synchronized void visit(String owner, String pkg, long now, int window) {
        // Leaving the matching owner and package, or passing the age limit, ends the operation.
        if (!matches(owner, pkg, now)) {
            current = null;
            return;
        }
        // A completed operation survives a move to another window only while a detail grant is
        // live.
        if (current.completed && current.window != window
            && !canInspectDetail(owner, pkg, now)) {
            current = null;
            return;
        }
        if (!current.completed) current.window = window;
    }

    static synchronized boolean canInspectDetail(String owner, String pkg, long now) {
        // With detailAt 5000, now 20000 is inside the grant and 20001 is not.
        return matches(owner, pkg, now) && current.completed
            && (current.detailPending || current.detailAccepted)
            && now >= current.detailAt
            && now - current.detailAt <= DETAIL_TTL;
    }

    /** A detail page must directly follow the exact active window. */
    static synchronized void authorizeDetail(
        String owner, String pkg, long now, int activeWindow, String amount
    ) {
        // A grant opens only on the window where completion was recorded and for the same amount;
        // it resets detailAccepted so each grant is consumed afresh.
        if (matches(owner, pkg, now) && current.completed
            && current.window == activeWindow
            && current.amount.equals(amount)) {
            current.detailPending = true;
            current.detailAccepted = false;
            current.detailAt = now;
        }
    }

    static synchronized String referenceForCapture(
        String owner, String pkg, long now, int window,
        PaymentScreenParser.Result result, String account
    ) {
        // An empty recorded amount or receipt on either side accepts any value here.
        if (!matches(owner, pkg, now)
            || !(current.amount.isEmpty() || current.amount.equals(result.amount))
            || !(current.paymentReference.isEmpty() || result.receiptId.isEmpty()
                || current.paymentReference.equals(result.receiptId))) return "";
        // An active, unreviewed result that already carries this operation's identity.
        if (result.paymentFlow.equals("ACTIVE") && !result.requiresReview
            && current.id.equals(result.operationIdentity()))
            return current.id;
        // After completion only a consistent expense capture may claim the operation.
        if (!current.completed || !result.kind.equals("EXPENSE")
            || !(current.paymentReference.isEmpty() || result.receiptId.isEmpty()
                || current.paymentReference.equals(result.receiptId))
            || badTime(result.reviewReason)) return "";
        // Same window: accept the result page or new result evidence.
        if (current.window == window && (
            result.activeProof.equals("RESULT_PAGE")
                || result.canUseActiveEvidence()
                && hasNewResultEvidence(owner, pkg, now, window, result, account)
        )) return current.id;
        // Otherwise a detail page consumes a bounded authorization grant.
        if (!canInspectDetail(owner, pkg, now)) return "";
        // Once consumed, a grant stays bound to the window that consumed it; another window within
        // DETAIL_TTL is refused.
        if (current.detailAccepted && current.window != window) return "";
        current.detailPending = false;
        current.detailAccepted = true;
        current.window = window;
        return current.id;
    }

    static synchronized boolean hasNewResultEvidence(
        String owner, String pkg, long now, int window,
        PaymentScreenParser.Result result, String account
    ) {
        if (!matches(owner, pkg, now) || !current.completed)
            return false;
        if (current.window != window || !current.amount.equals(result.amount)
            || badTime(result.reviewReason))
            return false;
        // && binds tighter than ||: new evidence is a specific observed merchant differing from
        // the recorded one, or a non-empty account differing from the recorded one.
        return specific(result.observedMerchant)
            && !result.observedMerchant.equals(current.merchant)
            || !account.isEmpty()
            && !account.equals(current.account);
    }

    /** Prefers the captured account, otherwise the operation's precise account. */
    static synchronized String fundingForCapture(
        String id, String owner, String pkg, long now, String captured
    ) {
        if (captured != null && !captured.isEmpty()) return captured;
        if (!id.isEmpty() && matches(owner, pkg, now) && current.id.equals(id)
            && PaymentFundingAccount.precise(current.account)) return current.account;
        // A null capture yields "".
        return captured == null ? "" : captured;
    }

    /**
     * Review reasons that stop a result from claiming a completed operation.
     */
    private static boolean badTime(String reason) {
        return reason.equals("historical_payment")
            || reason.equals("future_payment")
            || reason.equals("invalid_payment_time")
            || reason.equals("multiple_amounts")
            || reason.equals("conflicting_direction")
            || reason.equals("screen_incomplete");
    }

    static synchronized void committed(
        String id, String owner, String pkg, long now, int window,
        PaymentScreenParser.Result result, String account
    ) {
        if (!matches(owner, pkg, now) || !current.id.equals(id)) return;
        // The amount is overwritten even when the result's amount is empty.
        current.amount = result.amount;
        if (specific(result.merchant)) current.merchant = result.merchant;
        if (!account.isEmpty()) current.account = account;
        if (!result.receiptId.isEmpty()) current.paymentReference = result.receiptId;
        if (result.paymentFlow.equals("ACTIVE") && !result.requiresReview) {
            // completedAt is kept from the first completion, so later commits do not extend the
            // notification window.
            if (!current.completed) current.completedAt = now;
            current.completed = true;
            current.window = window;
        }
    }

    static synchronized String notificationReference(
        String owner, String pkg, long now, long notificationTime,
        String notificationId, String amount, String merchant,
        String account, String receiptId, String flow, boolean provisional
    ) {
        // With beganAt 1000, now 20000 and notificationTime 4000, the age is 16000 > 15000, so the
        // notification is rejected.
        if (provisional || !matches(owner, pkg, now) || current.amount.isEmpty()
            || !current.amount.equals(amount) || notificationTime < current.beganAt
            || notificationTime > now
            || now - notificationTime > NOTIFICATION_TTL
            || current.completed
                && now - current.completedAt > NOTIFICATION_TTL) return "";
        if (!current.paymentReference.isEmpty() && !receiptId.isEmpty()
            && !current.paymentReference.equals(receiptId)) return "";
        if (PaymentFundingAccount.precise(account)
            && PaymentFundingAccount.precise(current.account)
            && !account.equals(current.account)) return "";
        // Any one of these four routes is enough to link the notification.
        boolean receiptMatch = !receiptId.isEmpty()
            && receiptId.equals(current.paymentReference);
        boolean activeSourceMatch = flow.equals("ACTIVE");
        boolean sourceMatch = specific(merchant) && merchant.equals(current.merchant)
            && PaymentFundingAccount.precise(account)
            && account.equals(current.account);
        boolean submittedMerchant = flow.equals("UNKNOWN")
            && current.submittedAt > 0L
            && notificationTime >= current.submittedAt
            && now - current.submittedAt <= NOTIFICATION_TTL
            && (current.explicitCheckoutMerchant && specific(current.merchant)
                || PaymentFundingAccount.precise(current.account));
        if (!receiptMatch && !activeSourceMatch && !sourceMatch
            && !submittedMerchant) return "";
        // The first accepted notification id claims the operation; a different id afterwards is
        // accepted only with a matching receipt.
        if (!current.notification.isEmpty()
            && !current.notification.equals(notificationId)
            && !receiptMatch) return "";
        current.notification = notificationId;
        return current.id;
    }

    private static boolean specific(String value) {
        // Null, empty, or any value equal to one of the listed alternatives counts as not
        // specific.
        return value != null && !value.isEmpty() && !value.matches(
            "微信支付|支付宝支付|支付宝收银台|收银台支付|付款|支付|转账付款"
        );
    }
}
