/*
 * Keeps counters, timestamps and last-reason fields that describe how notification and screen
 * capture are behaving, in one private SharedPreferences file. Event methods each write one batch
 * of keys, and snapshot reads them all back into a JSON object together with in-memory connection
 * flags. Rejection reasons are checked against fixed sets, so the stored per-reason keys stay
 * within a known list that snapshot can walk. The methods that change shared state are
 * synchronized on the class, so the read-then-write counter updates do not interleave.
 */
package com.talvofen.billmate.automation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class AutomationDiagnostics {
    private static final String PREFS = "automation_diagnostics_v1";
    /**
     * Whitelist for rejected; any other value, null included, is counted under "unknown".
     */
    private static final Set<String> REASONS = new HashSet<>(Arrays.asList(
            "unsupported_source", "group_or_summary", "not_official", "aggregate_summary", "not_completed",
            "promotion_only", "amount_missing", "amount_ambiguous", "disabled", "below_minimum",
            "duplicate_event", "empty_notification", "malformed_notification", "capture_failed",
            "active_scan_failed", "bank_context_required", "bank_mismatch", "bank_unsupported_transaction",
            "bank_invalid_time", "suppressed_by_screen_capture", "unknown"));
    /**
     * Separate whitelist used only by screenRejected; some names also appear in REASONS but are
     * counted under different keys.
     */
    private static final Set<String> SCREEN_REASONS = new HashSet<>(Arrays.asList(
            "screen_incomplete", "unrecognized_screen", "root_unavailable", "root_not_visible",
            "window_mismatch", "empty_screen", "no_payment_marker", "capture_failed", "broadcast_failed",
            "below_minimum", "unknown"));
    /**
     * Held in memory only, so both flags read false in a new process until a setter runs again.
     */
    private static volatile boolean notificationConnected;
    private static volatile boolean accessibilityConnected;

    private AutomationDiagnostics() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Connects and disconnects write separate timestamp keys, so both the latest connect time and
     * the latest disconnect time stay available.
     */
    public static synchronized void setNotificationConnected(Context context, boolean connected) {
        notificationConnected = connected;
        prefs(context).edit().putLong(
            connected ? "last_connected_at_ms" : "last_disconnected_at_ms",
            System.currentTimeMillis()).apply();
    }

    /**
     * Unlike the notification flag, no timestamp is stored here.
     */
    public static synchronized void setAccessibilityConnected(Context context, boolean connected) {
        accessibilityConnected = connected;
    }

    public static boolean notificationConnected() {
        return notificationConnected;
    }

    public static synchronized void notification(Context context) {
        prefs(context).edit().putLong("last_notification_at_ms", System.currentTimeMillis()).apply();
    }

    /**
     * Read-modify-write of the counter; apply() updates the in-memory preference values at once,
     * so the next call under the class lock reads the new count.
     */
    public static synchronized void captured(Context context) {
        SharedPreferences p = prefs(context);
        p.edit().putLong("last_capture_at_ms", System.currentTimeMillis())
                .putLong("captured_count", p.getLong("captured_count", 0L) + 1L).apply();
    }

    /**
     * Example: rejected(ctx, "foo") adds 1 to rejected_count and to rejection_unknown, and sets
     * last_rejection_reason to "unknown".
     */
    public static synchronized void rejected(Context context, String reason) {
        String key = REASONS.contains(reason) ? reason : "unknown";
        SharedPreferences p = prefs(context);
        p.edit().putLong("rejected_count", p.getLong("rejected_count", 0L) + 1L)
                .putLong("rejection_" + key, p.getLong("rejection_" + key, 0L) + 1L)
                .putString("last_rejection_reason", key)
                .putLong("last_rejection_at_ms", System.currentTimeMillis()).apply();
    }

    public static synchronized void rebindRequested(Context context) {
        prefs(context).edit().putLong("last_rebind_requested_at_ms", System.currentTimeMillis()).apply();
    }

    public static synchronized void screenEvent(Context context) {
        SharedPreferences p = prefs(context);
        p.edit().putLong("last_screen_event_at_ms", System.currentTimeMillis())
                .putLong("screen_event_count", p.getLong("screen_event_count", 0L) + 1L).apply();
    }

    public static synchronized void screenCaptured(Context context) {
        SharedPreferences p = prefs(context);
        p.edit().putLong("last_screen_capture_at_ms", System.currentTimeMillis())
                .putLong("screen_captured_count", p.getLong("screen_captured_count", 0L) + 1L).apply();
    }

    /**
     * Same scheme as rejected, with "screen_"-prefixed keys and the SCREEN_REASONS whitelist.
     */
    public static synchronized void screenRejected(Context context, String reason) {
        String key = SCREEN_REASONS.contains(reason) ? reason : "unknown";
        SharedPreferences p = prefs(context);
        p.edit().putLong("screen_rejected_count", p.getLong("screen_rejected_count", 0L) + 1L)
                .putLong("screen_rejection_" + key, p.getLong("screen_rejection_" + key, 0L) + 1L)
                .putString("last_screen_rejection_reason", key)
                .putLong("last_screen_rejection_at_ms", System.currentTimeMillis()).apply();
    }

    public static synchronized JSONObject snapshot(Context context, boolean authorized, boolean accessibility) {
        SharedPreferences p = prefs(context);
        JSONObject data = new JSONObject();
        JSONObject counts = new JSONObject();
        try {
            // The connected fields are true only when the caller also reports authorization, so a
            // stale flag cannot show connected without permission.
            data.put("schema", 1)
                .put("notification_authorized", authorized)
                .put("notification_connected", authorized && notificationConnected)
                .put("accessibility_authorized", accessibility)
                .put("accessibility_connected", accessibility && accessibilityConnected);
            // Keys never written are reported as 0.
            for (String key : new String[] {
                    "last_notification_at_ms", "last_capture_at_ms", "last_connected_at_ms",
                    "last_disconnected_at_ms", "last_rebind_requested_at_ms", "captured_count",
                    "rejected_count", "last_rejection_at_ms", "screen_event_count",
                    "screen_captured_count", "screen_rejected_count", "last_screen_event_at_ms",
                    "last_screen_capture_at_ms", "last_screen_rejection_at_ms"
            }) {
                data.put(key, p.getLong(key, 0L));
            }
            // Only non-zero reasons are included, so rejection_counts is an empty object when
            // nothing was rejected.
            for (String reason : REASONS) {
                long count = p.getLong("rejection_" + reason, 0L);
                if (count > 0) counts.put(reason, count);
            }
            data.put("rejection_counts", counts)
                .put("last_rejection_reason", p.getString("last_rejection_reason", ""));
            JSONObject screenCounts = new JSONObject();
            for (String reason : SCREEN_REASONS) {
                long count = p.getLong("screen_rejection_" + reason, 0L);
                if (count > 0) screenCounts.put(reason, count);
            }
            data.put("screen_rejection_counts", screenCounts)
                .put("last_screen_rejection_reason", p.getString("last_screen_rejection_reason", ""));
        } catch (Exception ignored) {
        }
        // A failure while building is swallowed, so the object can come back with only the fields
        // added before it.
        return data;
    }
}
