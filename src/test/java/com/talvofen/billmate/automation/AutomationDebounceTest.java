/*
 * Checks AutomationDebounce, which reports whether a capture repeats one seen recently for the
 * same package and amount. The first test uses the overload without a Context and shows how
 * merchant names decide. The second uses the Context overload, which also keeps entries in the
 * bm_automation_debounce preferences, so a repeat is still caught after the in-memory cache is
 * cleared.
 */
package com.talvofen.billmate.automation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutomationDebounceTest {
    @Test
    public void repeatsWithinAMinuteAreDroppedUnlessBothMerchantsAreSpecificAndUnrelated() {
        // The first sighting is recorded and returns false; the trailing space does not make the
        // next call's 星巴克 a different merchant.
        assertFalse(AutomationDebounce.shouldDebounce("pkg.a", "12.50", "星巴克 "));
        assertTrue(AutomationDebounce.shouldDebounce("pkg.a", "12.50", "星巴克"));
        assertTrue(AutomationDebounce.shouldDebounce("pkg.a", "12.50", "微信支付"));
        assertTrue(AutomationDebounce.shouldDebounce("pkg.a", "12.50", "星巴克咖啡"));
        // Two specific, unrelated merchants count as separate payments even with the same package
        // and amount.
        assertFalse(AutomationDebounce.shouldDebounce("pkg.a", "12.50", "麦当劳"));
        assertFalse(AutomationDebounce.shouldDebounce("pkg.a", "12.51", "星巴克"));
        assertFalse(AutomationDebounce.shouldDebounce("pkg.b", "12.50", "星巴克"));
        assertFalse(AutomationDebounce.shouldDebounce(null, "12.50", "星巴克"));
    }

    @Test
    public void theWindowOutlivesTheProcessThroughThePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AutomationDebounce.shouldDebounce(context, "pkg.c", "8.00", ""));
        // A new process starts with an empty memory cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AutomationDebounce.class, "SHARED_CACHE")).clear();
        assertTrue(AutomationDebounce.shouldDebounce(context, "pkg.c", "8.00", "收银台"));
        // An entry written 61 seconds in the past is outside the window, so the next call is not
        // debounced.
        context.getSharedPreferences("bm_automation_debounce", Context.MODE_PRIVATE).edit()
                .putLong("pkg.d|9.00|", System.currentTimeMillis() - 61_000L).commit();
        assertFalse(AutomationDebounce.shouldDebounce(context, "pkg.d", "9.00", ""));
    }
}
