/*
 * Decides whether a payment event, identified by package, formatted amount and merchant, repeats
 * one seen within the last minute, so the same payment is recorded once. Timestamps live in a
 * process-wide concurrent map and, when a Context is given, are also persisted to
 * SharedPreferences and merged back into the map on each call. A check first looks for an exact
 * key match, then for a fuzzy match on package and amount where merchants are generic or overlap.
 * Only events that are not suppressed are recorded, and the map is pruned once it grows past 50
 * entries.
 */
package com.talvofen.billmate.automation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AutomationDebounce {
    private static final long DEBOUNCE_WINDOW_MS = 60_000L;
    private static final String PREFS_NAME = "bm_automation_debounce";

    // In-memory copy of recent event timestamps, keyed by "package|amount|merchant".
    private static final Map<String, Long> SHARED_CACHE = new ConcurrentHashMap<>();

    private AutomationDebounce() {}

    /**
     * Always uses Locale.US and two decimals, so 12.5 becomes "12.50" in any device locale;
     * callers should pass amounts through this so the keys and the amount comparisons match.
     */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Without a Context nothing is read from or written to preferences, so only events seen in
     * this process count.
     */
    public static synchronized boolean shouldDebounce(String packageName, String amount, String merchant) {
        return shouldDebounce(null, packageName, amount, merchant);
    }

    public static synchronized boolean shouldDebounce(Context context, String packageName, String amount,
            String merchant) {
        // A missing package or amount is never suppressed and is not recorded.
        if (packageName == null || amount == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A null merchant becomes "", which isGenericMerchant treats as generic.
        String safeMerchant = merchant == null ? "" : merchant.trim();

        // 尝试从 SharedPreferences 读取持久化存储的近期事件
        SharedPreferences prefs = null;
        if (context != null) {
            try {
                // If this fails, prefs stays null and the call runs on the in-memory map alone.
                prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            } catch (Exception ignored) {
            }
        }

        if (prefs != null) {
            try {
                // 将持久化的事件合并到内存缓存中
                Map<String, ?> allEntries = prefs.getAll();
                if (allEntries != null) {
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        // Only Long values are merged, and a persisted value replaces the
                        // in-memory one for the same key; keys held only in memory are kept.
                        if (entry.getValue() instanceof Long) {
                            SHARED_CACHE.put(entry.getKey(), (Long) entry.getValue());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Example: package "com.a", amount "12.50" and merchant "Cafe" give the key
        // "com.a|12.50|Cafe".
        String key = packageName + "|" + amount + "|" + safeMerchant;
        Long previousMs = SHARED_CACHE.get(key);
        if (previousMs != null && now - previousMs < DEBOUNCE_WINDOW_MS) {
            return true;
        }

        boolean isGeneric = isGenericMerchant(safeMerchant);
        // Fuzzy pass: any recent entry with the same package and amount suppresses this event
        // unless both merchants are specific and neither name contains the other. For example,
        // "Cafe" against a recent "Cafe Shop" is suppressed, but "Cafe" against "Bakery" is not.
        for (Map.Entry<String, Long> entry : SHARED_CACHE.entrySet()) {
            if (now - entry.getValue() < DEBOUNCE_WINDOW_MS) {
                // A limit of 3 keeps a merchant that itself contains "|" in one piece.
                String[] parts = entry.getKey().split("\\|", 3);
                if (parts.length >= 2 && parts[0].equals(packageName) && parts[1].equals(amount)) {
                    String existingMerchant = parts.length > 2 ? parts[2] : "";
                    boolean existingIsGeneric = isGenericMerchant(existingMerchant);

                    // 两个商家名称都不是通用名称，且两者不相同（且不互相包含）时，放行不去重
                    if (!isGeneric && !existingIsGeneric) {
                        if (!safeMerchant.equals(existingMerchant) &&
                                !safeMerchant.contains(existingMerchant) &&
                                !existingMerchant.contains(safeMerchant)) {
                            continue;
                        }
                    }
                    return true;
                }
            }
        }

        // Only events that are let through are stored, so a suppressed repeat does not extend the
        // window; it still runs from the first event.
        SHARED_CACHE.put(key, now);
        if (prefs != null) {
            try {
                prefs.edit().putLong(key, now).apply();
            } catch (Exception ignored) {
            }
        }

        // 缓存超过 50 条时清理过期的缓存条目
        if (SHARED_CACHE.size() > 50) {
            // Only entries older than twice the window (120 000 ms) are dropped, from both the map
            // and preferences. Entries between 60 and 120 seconds old survive, so the map can stay
            // above 50 when most entries are recent.
            Iterator<Map.Entry<String, Long>> it = SHARED_CACHE.entrySet().iterator();
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (now - entry.getValue() > DEBOUNCE_WINDOW_MS * 2) {
                    it.remove();
                    if (editor != null) {
                        editor.remove(entry.getKey());
                    }
                }
            }
            if (editor != null) {
                editor.apply();
            }
        }

        return false;
    }

    /**
     * Blank names, and names containing any of the listed platform or notification-title
     * substrings, count as generic. The match is by substring, so any longer name that includes
     * one of them is generic too.
     */
    private static boolean isGenericMerchant(String merchant) {
        if (merchant == null || merchant.trim().isEmpty()) {
            return true;
        }
        String trimmed = merchant.trim();
        return trimmed.contains("微信支付") ||
                trimmed.contains("微信") ||
                trimmed.contains("支付宝") ||
                trimmed.contains("收银台") ||
                trimmed.contains("交易提醒") ||
                trimmed.contains("扫码付款") ||
                trimmed.contains("付款凭证") ||
                trimmed.contains("账单提醒") ||
                trimmed.contains("支付凭证") ||
                trimmed.contains("动账提醒") ||
                trimmed.contains("服务提醒") ||
                trimmed.contains("智能记账") ||
                trimmed.contains("自动记账");
    }
}
