/*
 * Supplies the home-screen widgets with their data, their tap targets and their rendering. Widget
 * state is one JSON object kept as a string in private SharedPreferences. getWidgetData reads it,
 * zeroes the month or day figures once the Beijing-time month or date has moved on, writes back
 * any change and returns the object; the bind* methods then copy its fields into RemoteViews,
 * using fallback text for anything missing. Each tappable view gets a PendingIntent built from the
 * widget id and a per-button request code, so different buttons keep separate PendingIntents. The
 * clock and weather helpers try ordered lists of vendor packages and standard intents and always
 * return a non-null intent. refreshWeatherAsync runs on one background thread, fetches current
 * weather over HTTP, merges it into the stored JSON and redraws every flagship dashboard widget.
 */
package com.talvofen.billmate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.talvofen.billmate.MainActivity;
import com.talvofen.billmate.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桌面小组件数据与响应辅助工具类
 */
public class WidgetDataHelper {
    /**
     * The whole widget state is stored as one JSON string under this key in the PREF_NAME file.
     * getWidgetData and refreshWeatherAsync both read it whole, modify it and write it back whole.
     */
    public static final String KEY_DATA_JSON = "widget_data_json";
    public static final String PREF_NAME = "bill_mate_widget_data";
    /**
     * Month keys, date keys, month labels and the updated_at stamp are all computed in this zone.
     * Month and day resets therefore happen at Beijing midnight whatever zone the device is set
     * to.
     */
    public static final TimeZone BEIJING_TZ = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * A single worker thread runs weather refreshes one at a time. Back-to-back calls queue up
     * instead of overlapping their read-modify-write of the stored JSON.
     */
    private static final ExecutorService WEATHER_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Returns a new formatter on every call, so the widget thread and the weather executor never
     * share one. SimpleDateFormat is not thread-safe. Locale.CHINA makes patterns such as EEEE
     * produce Chinese weekday names.
     */
    public static SimpleDateFormat beijingFormat(String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.CHINA);
        fmt.setTimeZone(BEIJING_TZ);
        return fmt;
    }

    /**
     * Reads the arguments as key, value, key, value. A trailing key with no value is dropped, so
     * mapOf("a", "1", "b") gives {a=1}. A repeated key keeps its last value. Null or no arguments
     * give an empty map. The HashMap has no defined order, and that order flows into the query
     * string built by buildActivityIntent.
     */
    public static Map<String, String> mapOf(String... kv) {
        Map<String, String> m = new HashMap<>();
        if (kv != null) {
            // The step of 2 visits only even indexes. The inner bound check is what skips the
            // unpaired last key.
            for (int i = 0; i < kv.length; i += 2) {
                if (i + 1 < kv.length) {
                    m.put(kv[i], kv[i + 1]);
                }
            }
        }
        return m;
    }

    /**
     * Returns a display emoji for a category or template. A short icon string that already
     * contains a non-Han character above ASCII is passed through unchanged. Anything else is
     * matched against keyword lists, falling back to the shopping-bag emoji.
     */
    public static String getCategoryEmoji(String iconRaw, String name) {
        // A blank icon falls back to the name. In that case the name appears twice in the combined
        // text below, which changes no match.
        String icon = iconRaw != null && !iconRaw.trim().isEmpty() ? iconRaw.trim() : (name != null ? name.trim() : "");
        // Both icon and name are null or blank, so the default emoji is returned without scanning.
        if (icon.isEmpty()) return "🛍️";

        // 检查是否包含常用 Emoji 字符，通过检查字符码点
        boolean hasEmoji = false;
        for (int i = 0; i < icon.length(); i++) {
            char c = icon.charAt(i);
            // The test is any non-Han character above 127 in a string of at most 4 UTF-16 units.
            // A surrogate-pair emoji counts as 2, so multi-part sequences longer than 4 units fall
            // through to keyword mapping, as does a short CJK name such as 餐饮.
            if (c > 127 && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                // 包含多字节字符（可能是 Emoji），直接返回
                if (icon.length() <= 4) {
                    hasEmoji = true;
                    break;
                }
            }
        }
        // For example, icon "☕" has length 1 and is not Han, so it comes back exactly as given.
        // Icon "餐饮" is all Han and moves on to the keyword lists.
        if (hasEmoji) return icon;

        // 否则根据字符串关键字或标签进行智能映射
        String combined = (icon + " " + (name != null ? name : "")).toLowerCase(Locale.ROOT);
        // The checks run top to bottom and the first match wins, so order decides conflicts. For
        // example, "pet food" reaches the food line before the pet line and yields 🍜, not 🐾.
        if (combined.contains("child") || combined.contains("baby") || combined.contains("亲子") || combined.contains("孩子") || combined.contains("育儿") || combined.contains("母婴")) return "👶";
        if (combined.contains("hospital") || combined.contains("medical") || combined.contains("doctor") || combined.contains("pill") || combined.contains("医疗") || combined.contains("门诊") || combined.contains("药")) return "🏥";
        if (combined.contains("phone") || combined.contains("mobile") || combined.contains("telecom") || combined.contains("话费") || combined.contains("宽带") || combined.contains("通信")) return "📱";
        if (combined.contains("shopping") || combined.contains("market") || combined.contains("super") || combined.contains("商超") || combined.contains("购物") || combined.contains("百货") || combined.contains("买菜")) return "🛒";
        if (combined.contains("food") || combined.contains("dinner") || combined.contains("eat") || combined.contains("meal") || combined.contains("餐") || combined.contains("外卖") || combined.contains("饭") || combined.contains("火锅")) return "🍜";
        if (combined.contains("coffee") || combined.contains("cafe") || combined.contains("咖啡") || combined.contains("奶茶")) return "☕";
        // Keywords are matched as plain substrings, so "bus" also matches inside a longer word
        // such as "business".
        if (combined.contains("traffic") || combined.contains("transport") || combined.contains("subway") || combined.contains("bus") || combined.contains("metro") || combined.contains("交通") || combined.contains("地铁") || combined.contains("公交") || combined.contains("打车")) return "🚇";
        if (combined.contains("car") || combined.contains("auto") || combined.contains("oil") || combined.contains("加油") || combined.contains("汽车")) return "🚗";
        if (combined.contains("daily") || combined.contains("home") || combined.contains("house") || combined.contains("日用") || combined.contains("居家") || combined.contains("房租") || combined.contains("水电")) return "🏡";
        if (combined.contains("fun") || combined.contains("game") || combined.contains("play") || combined.contains("entertainment") || combined.contains("娱乐") || combined.contains("游戏") || combined.contains("电影")) return "🎮";
        if (combined.contains("salary") || combined.contains("wage") || combined.contains("income") || combined.contains("工资") || combined.contains("兼职") || combined.contains("收入")) return "💰";
        if (combined.contains("book") || combined.contains("study") || combined.contains("education") || combined.contains("学") || combined.contains("课") || combined.contains("书")) return "📚";
        if (combined.contains("cloth") || combined.contains("wear") || combined.contains("服饰") || combined.contains("衣服") || combined.contains("鞋")) return "👕";
        if (combined.contains("pet") || combined.contains("dog") || combined.contains("cat") || combined.contains("宠物") || combined.contains("猫") || combined.contains("狗")) return "🐾";
        if (combined.contains("trip") || combined.contains("travel") || combined.contains("hotel") || combined.contains("旅游") || combined.contains("住宿")) return "✈️";
        // No keyword matched: the same default as an empty input.
        return "🛍️";
    }

    /**
     * Loads the stored widget JSON and applies calendar rollover before returning it. Every bind
     * method and the weather refresh call this, so each call can persist a reset as a side effect.
     * Any failure, including unparsable stored text, returns an empty object, and callers then
     * show their optString defaults.
     */
    public static JSONObject getWidgetData(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // If nothing has been saved yet, "{}" yields an empty object. Its month and date keys
            // are then empty, so no reset runs.
            String jsonStr = prefs.getString(KEY_DATA_JSON, "{}");
            JSONObject data = new JSONObject(jsonStr);

            // 自动跨月清零重置逻辑
            Date now = new Date();
            // "yyyy-MM" and "yyyy-MM-dd" match the first 7 and 10 characters of an ISO-style
            // updated_at. That is what lets the fallback below compare like with like.
            String currentMonthKey = beijingFormat("yyyy-MM").format(now);
            String currentDateKey = beijingFormat("yyyy-MM-dd").format(now);
            // The label is the month number plus 月, with no leading zero. It is compared against
            // the start of budget_label and used to build the reset label.
            String currentBeijingMonthLabel = beijingFormat("M月").format(now);

            String savedMonthKey = data.optString("month_key", "").trim();
            String savedDateKey = data.optString("date_key", "").trim();
            String savedUpdatedAt = data.optString("updated_at", "").trim();

            // Older data without month_key or date_key falls back to the prefix of updated_at. A
            // value shorter than the prefix leaves the key empty, which disables that check.
            if (savedMonthKey.isEmpty() && savedUpdatedAt.length() >= 7) {
                savedMonthKey = savedUpdatedAt.substring(0, 7);
            }
            if (savedDateKey.isEmpty() && savedUpdatedAt.length() >= 10) {
                savedDateKey = savedUpdatedAt.substring(0, 10);
            }

            String savedBudgetLabel = data.optString("budget_label", "");
            // For example, a saved "3月总预算进度" read when the current label is "4月" is stale. A label
            // containing 月 that does not start with any month number, such as "本月…", is also
            // treated as stale.
            boolean isStaleLabel = savedBudgetLabel.contains("月") && !savedBudgetLabel.startsWith(currentBeijingMonthLabel);

            // The month is reset when a known month key differs from the current one, or when the
            // budget label names another month. Weather fields, templates and server settings are
            // left as they are; only money, count and budget fields are zeroed.
            if ((!savedMonthKey.isEmpty() && !savedMonthKey.equals(currentMonthKey)) || isStaleLabel) {
                // Writing date_key here as well is why the day branch is skipped after a month
                // reset. The next call sees matching keys and writes nothing.
                data.put("month_key", currentMonthKey);
                data.put("date_key", currentDateKey);
                data.put("month_income", "¥ 0.00");
                data.put("month_expense", "¥ 0.00");
                data.put("month_expense_val", 0);
                data.put("month_balance", "¥ 0.00");
                data.put("month_tx_count", "0笔流水");
                data.put("top_categories", new JSONArray());

                data.put("today_expense", "¥ 0.00");
                data.put("budget_progress", 0);
                data.put("budget_remaining", "¥ 0.00");
                data.put("budget_remaining_val", 0);
                data.put("budget_label", currentBeijingMonthLabel + "暂无预算");
                data.put("total_budget", "未设置预算");
                data.put("daily_avg_budget", "日均可用 ¥0.00");

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. A later getWidgetData in the same process sees the reset.
                prefs.edit().putString(KEY_DATA_JSON, data.toString()).apply();
            } else {
                // A day change within the same month clears only today's spending. Monthly totals
                // and budget figures stay.
                if (!savedDateKey.isEmpty() && !savedDateKey.equals(currentDateKey)) {
                    data.put("date_key", currentDateKey);
                    data.put("today_expense", "¥ 0.00");
                    prefs.edit().putString(KEY_DATA_JSON, data.toString()).apply();
                }
            }
            return data;
        } catch (Exception e) {
            // The empty object stands in for all data. Callers render their defaults and nothing
            // is written back.
            return new JSONObject();
        }
    }
    /**
     * 构建跳转 PendingIntent，使用 URI Data 确保匹配
     */
    public static PendingIntent buildActivityIntent(Context context, int widgetId, int requestCode, Map<String, String> extras) {
        // Builds a PendingIntent that opens MainActivity carrying the given extras. The data URI
        // and the request code are both derived from widgetId and requestCode. Two buttons sharing
        // a code on the same widget would share one PendingIntent, and FLAG_UPDATE_CURRENT would
        // then replace the first button's extras with the second's.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity at the top of its task receive
        // the intent instead of a second copy being stacked. NEW_TASK is needed because the launch
        // comes from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        Uri.Builder builder = new Uri.Builder()
                .scheme("billmate")
                .authority("widget")
                .appendPath(String.valueOf(widgetId))
                .appendPath(String.valueOf(requestCode));
                
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
                // Each extra is sent twice: as an intent extra and as a query parameter. The
                // receiver can read it either way, and the query part also keeps URIs with
                // different extras distinct.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        intent.setData(builder.build());
        
        // The request code is widgetId times 1000 plus the button code. For example, widget 7 with
        // code 12 gives 7012. It stays unique per widget while button codes stay below 1000; the
        // clock and weather buttons use 801 and 802.
        return PendingIntent.getActivity(context, widgetId * 1000 + requestCode, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 探测设备上系统的时钟应用
     */
    public static Intent getSystemClockIntent(Context context) {
        // Picks an intent that opens a clock app. Vendor-specific packages are tried first, chosen
        // by manufacturer or brand, then the standard show-alarms action, then a broad package
        // list. Date settings is returned last, so the result is never null.
        PackageManager pm = context.getPackageManager();
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.ROOT) : "";

        String[] packages;
        // Checks run in order and the first matching vendor group wins. Manufacturer and brand are
        // lower-cased so case differences in build properties do not matter.
        if (manufacturer.contains("xiaomi") || brand.contains("redmi") || brand.contains("xiaomi") || brand.contains("poco")) {
            packages = new String[]{"com.android.deskclock"};
        } else if (manufacturer.contains("huawei") || brand.contains("huawei")) {
            packages = new String[]{"com.android.deskclock", "com.huawei.deskclock"};
        } else if (manufacturer.contains("honor") || brand.contains("honor")) {
            packages = new String[]{"com.hihonor.deskclock", "com.android.deskclock"};
        } else if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") || brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            packages = new String[]{"com.coloros.alarmclock", "com.heytap.alarm", "com.android.deskclock"};
        } else if (manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo")) {
            packages = new String[]{"com.android.BBKClock", "com.vivo.alarmclock", "com.android.deskclock"};
        } else if (manufacturer.contains("samsung")) {
            // Only the manufacturer is tested here; the other branches test the brand as well.
            packages = new String[]{"com.sec.android.app.clockpackage"};
        } else {
            packages = new String[]{"com.android.deskclock", "com.google.android.deskclock", "com.coloros.alarmclock", "com.vivo.alarmclock", "com.sec.android.app.clockpackage"};
        }

        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, so the loop moves on to the next candidate.
        for (String pkg : packages) {
            try {
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return launchIntent;
                }
            } catch (Exception ignored) {}
        }

        // The standard alarms action is used only if some activity resolves it. An unresolved
        // intent could not be started from the widget.
        try {
            Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (alarmIntent.resolveActivity(pm) != null) {
                return alarmIntent;
            }
        } catch (Exception ignored) {}

        // This second pass covers devices whose manufacturer string fell into a branch that
        // missed, or into none. It tries every known clock package in a fixed order.
        String[] fallbackCandidates = {
            "com.android.deskclock",
            "com.google.android.deskclock",
            "com.coloros.alarmclock",
            "com.heytap.alarm",
            "com.vivo.alarmclock",
            "com.android.BBKClock",
            "com.sec.android.app.clockpackage",
            "com.huawei.deskclock",
            "com.hihonor.deskclock"
        };
        for (String pkg : fallbackCandidates) {
            try {
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return launchIntent;
                }
            } catch (Exception ignored) {}
        }

        // Returned without a resolve check: the final answer when no clock app or alarm screen was
        // found.
        Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return settingsIntent;
    }

    /**
     * 判断当前设备是否为鸿蒙 HarmonyOS 设备
     * 或者为华为/荣耀品牌设备
     */
    public static boolean isHarmonyOSDevice() {
        // 1. 使用反射探测华为底层类 com.huawei.system.BuildEx
        try {
            // First of three checks, tried in order; any error in one check moves on to the next.
            // The vendor build class is looked up by name, so on other devices
            // ClassNotFoundException is thrown and swallowed.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            java.lang.reflect.Method osBrandMethod = buildExClass.getMethod("getOsBrand");
            // invoke is passed the Class object as receiver. For a static method the receiver is
            // ignored, so the call reads the static OS-brand value.
            Object osBrandObj = osBrandMethod.invoke(buildExClass);
            if ("harmony".equalsIgnoreCase(String.valueOf(osBrandObj))) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // 2. 使用反射获取鸿蒙系统属性
        try {
            // SystemProperties is not public API, so it is reached through reflection. Its
            // get(String) returns an empty string for an unset property, which the blank check
            // treats as not matched.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            String version = (String) getMethod.invoke(null, "hw_sc.build.platform.version");
            if (version != null && !version.trim().isEmpty()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // 3. 检测品牌是否为华为/荣耀
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase(Locale.ROOT) : "";
        String brand = Build.BRAND != null ? Build.BRAND.toUpperCase(Locale.ROOT) : "";
        // Even when both reflective checks fail, this returns true for any device whose
        // manufacturer or brand contains either of the two tested vendor tokens.
        return manufacturer.contains("HUAWEI") || brand.contains("HUAWEI") ||
               manufacturer.contains("HONOR") || brand.contains("HONOR");
    }

    /**
     * 探测设备上系统的天气应用
     */
    public static Intent getSystemWeatherIntent(Context context) {
        // Picks an intent for a weather app. It runs up to eight stages in order and returns the
        // first hit. The last stage opens this app's own detail view with a refresh request, so
        // the result is never null.
        PackageManager pm = context.getPackageManager();
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.ROOT) : "";

        // 1. 鸿蒙 / 华为设备，进行多级恢复启动
        if (isHarmonyOSDevice() || manufacturer.contains("huawei") || brand.contains("huawei")) {
            // These package names are reused by the first and third tiers below. Their order sets
            // priority.
            String[] hiddenHwPkgs = {
                "com.huawei.android.totemweather",
                "com.huawei.android.totemweatherapp",
                "com.huawei.weather",
                "com.huawei.weather.app"
            };

            // 第1级：尝试包名启动
            for (String pkg : hiddenHwPkgs) {
                try {
                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        return intent;
                    }
                } catch (Exception ignored) {}
            }

            // 第2级：尝试精准组件名启动
            String[][] hiddenHwComponents = {
                {"com.huawei.android.totemweather", "com.huawei.android.totemweather.WeatherHome"},
                {"com.huawei.android.totemweather", "com.huawei.android.totemweather.WeatherAnimation"},
                {"com.huawei.android.totemweather", "com.huawei.android.totemweather.WeatherMainActivity"},
                {"com.huawei.android.totemweather", "com.huawei.android.totemweather.ui.MainActivity"}
            };
            // The second tier starts known activities in the first package directly. An intent is
            // returned only if resolveActivity finds a match.
            for (String[] comp : hiddenHwComponents) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(comp[0], comp[1]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    if (intent.resolveActivity(pm) != null) {
                        return intent;
                    }
                } catch (Exception ignored) {}
            }

            // 第3级：包存在时直接使用显式组件
            for (String pkg : hiddenHwPkgs) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package; the catch
                    // then moves to the next name. When the package exists, the explicit component
                    // is returned without a resolve check.
                    pm.getPackageInfo(pkg, 0); // 检查包是否存在
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(pkg, "com.huawei.android.totemweather.WeatherHome"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                } catch (Exception ignored) {}
            }
        }

        // 2. 针对 荣耀/Honor 设备
        if (manufacturer.contains("honor") || brand.contains("honor")) {
            String[] hiddenHonorPkgs = {
                "com.hihonor.android.totemweather",
                "com.hihonor.weather",
                "com.huawei.android.totemweather"
            };
            for (String pkg : hiddenHonorPkgs) {
                try {
                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        return intent;
                    }
                } catch (Exception ignored) {}
            }

            String[][] hiddenHonorComponents = {
                {"com.hihonor.android.totemweather", "com.hihonor.android.totemweather.WeatherHome"},
                {"com.hihonor.android.totemweather", "com.hihonor.android.totemweather.WeatherAnimation"},
                {"com.huawei.android.totemweather", "com.huawei.android.totemweather.WeatherHome"}
            };
            for (String[] comp : hiddenHonorComponents) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(comp[0], comp[1]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    if (intent.resolveActivity(pm) != null) {
                        return intent;
                    }
                } catch (Exception ignored) {}
            }

            for (String pkg : hiddenHonorPkgs) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    if (pkg.contains("hihonor")) {
                        intent.setComponent(new ComponentName(pkg, "com.hihonor.android.totemweather.WeatherHome"));
                    } else {
                        intent.setComponent(new ComponentName(pkg, "com.huawei.android.totemweather.WeatherHome"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                } catch (Exception ignored) {}
            }
        }

        // 3. 针对 小米/Redmi/Poco 设备
        if (manufacturer.contains("xiaomi") || brand.contains("redmi") || brand.contains("xiaomi") || brand.contains("poco")) {
            try {
                Intent intent = pm.getLaunchIntentForPackage("com.miui.weather2");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                }
            } catch (Exception ignored) {}
        }

        // 4. 针对 OPPO/OnePlus/Realme 设备
        if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") || brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            String[] oppoPkgs = {"com.coloros.weather2", "com.coloros.weather", "com.heytap.weather"};
            for (String pkg : oppoPkgs) {
                try {
                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        return intent;
                    }
                } catch (Exception ignored) {}
            }
        }

        // 5. 针对 vivo/iQOO 设备
        if (manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo")) {
            String[] vivoPkgs = {"com.vivo.weather", "com.vivo.weather.provider"};
            for (String pkg : vivoPkgs) {
                try {
                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        return intent;
                    }
                } catch (Exception ignored) {}
            }
        }

        // 6. 针对 三星 或 魅族
        if (manufacturer.contains("samsung")) {
            try {
                Intent intent = pm.getLaunchIntentForPackage("com.sec.android.daemonapp");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                }
            } catch (Exception ignored) {}
        } else if (manufacturer.contains("meizu")) {
            try {
                Intent intent = pm.getLaunchIntentForPackage("com.meizu.net.weather");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                }
            } catch (Exception ignored) {}
        }

        // 7. 兜底扫描常见天气应用
        String[] fallbackPkgs = {
            "com.huawei.android.totemweather",
            "com.miui.weather2",
            "com.hihonor.android.totemweather",
            "com.huawei.weather",
            "com.huawei.weather.app",
            "com.hihonor.weather",
            "com.coloros.weather2",
            "com.coloros.weather",
            "com.heytap.weather",
            "com.vivo.weather",
            "com.vivo.weather.provider",
            "com.sec.android.daemonapp",
            "com.meizu.net.weather",
            "com.sina.weather",
            "com.moji.mjweather"
        };
        for (String pkg : fallbackPkgs) {
            try {
                Intent intent = pm.getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    return intent;
                }
            } catch (Exception ignored) {}
        }

        // 8. 最终兜底：打开应用详情页并请求刷新天气
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appIntent.putExtra("view", "detail");
        appIntent.putExtra("action", "refresh_weather");
        return appIntent;
    }

    /**
     * 异步请求服务端天气数据并刷新旗舰看板小组件
     */
    public static void refreshWeatherAsync(Context context) {
        // The application context is captured so the queued task keeps no reference to a
        // short-lived caller context.
        Context appCtx = context.getApplicationContext();
        // All work, including network I/O, runs on the single weather thread. Every error is
        // swallowed, so a failed refresh leaves stored data and widgets unchanged.
        WEATHER_EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // This snapshot gives the request's city and server; the data is read again once
                // the answer is in, so figures synced in between are kept.
                JSONObject data = getWidgetData(appCtx);
                
                String city = data.optString("weather_city_pref", "成都");
                String district = data.optString("weather_district_pref", "龙泉驿");
                // The base URL is taken from server_base_url in the widget JSON, then from a
                // top-level preference with the same key, then from a built-in default. A blank
                // result also falls back to the default.
                String baseUrl = data.optString("server_base_url", prefs.getString("server_base_url", "https://bill.example"));
                if (baseUrl == null || baseUrl.trim().isEmpty()) {
                    baseUrl = "https://bill.example";
                }
                // Only one trailing slash is removed. That is enough to avoid a double slash
                // before /api for the usual form of the base URL.
                if (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }

                // City and district are percent-encoded as UTF-8, so Chinese names such as the 成都
                // default are sent safely. force_refresh=true is always added.
                String urlStr = baseUrl + "/api/v1/weather/current?city=" + URLEncoder.encode(city, "UTF-8") + 
                                "&district=" + URLEncoder.encode(district, "UTF-8") + "&force_refresh=true";
                
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestMethod("GET");
                // A 3.5 s limit applies separately to connecting and to each read. A slow server
                // can therefore hold the thread for several seconds while later refreshes wait in
                // the queue.
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                conn.setRequestProperty("User-Agent", "BillMate-Widget/2.0");

                // Any status other than 200 is ignored without retry. readLine drops line breaks,
                // which does not affect JSON parsing.
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();

                    JSONObject resp = new JSONObject(sb.toString());
                    // The update happens only when the reply reports success and carries
                    // weather_temp. A temperature that is blank or contains "--" is treated as a
                    // placeholder and also skipped, the same test bindFlagshipDashboard uses.
                    if (resp.optBoolean("success", false) && resp.has("weather_temp")) {
                        String temp = resp.optString("weather_temp", "");
                        if (temp != null && !temp.trim().isEmpty() && !temp.contains("--")) {
                            // 成功获取真实数据后，存入本地
                            data = getWidgetData(appCtx);
                            data.put("weather_temp", temp);
                            data.put("weather_air", resp.optString("weather_air", "空气优 35 · 湿度 75%"));
                            data.put("weather_icon", resp.optString("weather_icon", "⛅"));
                            data.put("weather_city", resp.optString("city", "成都市"));
                            data.put("weather_district", resp.optString("district", "龙泉驿"));
                            // The stamp carries a literal +08:00 to match the Beijing formatter.
                            // Its first 7 and 10 characters are the month and date keys that
                            // getWidgetData falls back on.
                            data.put("updated_at", beijingFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'").format(new Date()));

                            // 保存回 SharedPreferences
                            prefs.edit().putString(KEY_DATA_JSON, data.toString()).apply();
                            
                            // 刷新所有旗舰看板小组件
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appCtx);
                            ComponentName componentName = new ComponentName(appCtx, FlagshipDashboardWidgetProvider.class);
                            // Only FlagshipDashboardWidgetProvider instances are redrawn. Other
                            // widget kinds show the new weather only the next time they are bound.
                            int[] ids = appWidgetManager.getAppWidgetIds(componentName);
                            if (ids != null && ids.length > 0) {
                                for (int id : ids) {
                                    FlagshipDashboardWidgetProvider.updateAppWidget(appCtx, appWidgetManager, id);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Also after a timeout, read error or bad JSON; this closes the response stream.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * 构建系统时钟 PendingIntent (跳转系统时钟或设置)
     */
    public static PendingIntent buildSystemClockPendingIntent(Context context, int widgetId) {
        // The target app is chosen when the widget is bound, not when it is tapped. An app
        // installed later is picked up only on the next redraw. The request code is widgetId ×
        // 1000 + 801.
        Intent intent = getSystemClockIntent(context);
        return PendingIntent.getActivity(context, widgetId * 1000 + 801, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 构建系统天气 PendingIntent (交由 WeatherActionActivity 处理)
     */
    public static PendingIntent buildSystemWeatherPendingIntent(Context context, int widgetId) {
        // Unlike the clock button, the choice of weather app is left to WeatherActionActivity at
        // tap time. The intent carries no extras, and request code 802 keeps it separate from the
        // other buttons.
        Intent intent = new Intent(context, WeatherActionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, widgetId * 1000 + 802, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ==========================================
    // 🎯 桌面小组件 UI 渲染及事件绑定
    // ==========================================

    /**
     * 绘制旗舰财务管家主控小组件
     */
    public static void bindFlagshipDashboard(Context context, RemoteViews views, int widgetId) {
        // Reading through getWidgetData means a new month shows zeroed figures even if the app has
        // not synced since.
        JSONObject data = getWidgetData(context);

        // 1. 设置当前系统动态日期 (今日)
        try {
            // EEEE with the Chinese locale gives the full weekday name after the date. An error
            // leaves the previous text on the view.
            SimpleDateFormat sdf = beijingFormat("yyyy年M月d日 · EEEE");
            views.setTextViewText(R.id.widget_flagship_date, sdf.format(new Date()));
        } catch (Exception ignored) {}

        // 2. 天气
        String temp = data.optString("weather_temp", "22°C 阴 · 龙泉驿");
        // A blank or "--" temperature is replaced with the built-in default, the same placeholder
        // rule the weather refresh applies before saving.
        if (temp == null || temp.trim().isEmpty() || temp.contains("--")) {
            temp = "22°C 阴 · 龙泉驿";
        }
        String airText = data.optString("weather_air", "空气优 35 · 湿度 75%");
        String icon = data.optString("weather_icon", "☁️");
        views.setTextViewText(R.id.widget_flagship_weather_temp, temp);
        views.setTextViewText(R.id.widget_flagship_weather_text, airText);
        views.setTextViewText(R.id.widget_flagship_weather_icon, icon);

        // 3. 金额
        String income = data.optString("month_income", "¥ 0.00");
        String expense = data.optString("month_expense", "¥ 0.00");
        String budgetRemaining = data.optString("budget_remaining", "¥ 0.00");

        views.setTextViewText(R.id.widget_flagship_month_income, income);
        views.setTextViewText(R.id.widget_flagship_month_expense, expense);
        views.setTextViewText(R.id.widget_flagship_budget_remaining, budgetRemaining);

        // 4. 进度
        int progress = data.optInt("budget_progress", 0);
        String currentBeijingMonthLabel = beijingFormat("M月").format(new Date());
        String budgetLabel = data.optString("budget_label", currentBeijingMonthLabel + "总预算进度");
        // Fixes a stale month prefix for display only; the stored label is not changed. For
        // example, "3月总预算进度" becomes "4月总预算进度". A label without a leading number, such as "本月…",
        // matches the regex nowhere and is shown as is.
        if (budgetLabel.contains("月") && !budgetLabel.startsWith(currentBeijingMonthLabel)) {
            budgetLabel = budgetLabel.replaceFirst("^\\d+月", currentBeijingMonthLabel);
        }
        String totalBudget = data.optString("total_budget", "未设置预算");
        String dailyAvg = data.optString("daily_avg_budget", "日均可用 ¥0.00");

        views.setTextViewText(R.id.widget_flagship_budget_label, budgetLabel);
        views.setTextViewText(R.id.widget_flagship_budget_tag, "剩余 " + budgetRemaining);
        // Clamping keeps the bar within 0..100: a stored 130 shows as 100, and -5 shows as 0.
        views.setProgressBar(R.id.widget_flagship_budget_progress, 100, Math.min(100, Math.max(0, progress)), false);
        views.setTextViewText(R.id.widget_flagship_total_budget, totalBudget);
        views.setTextViewText(R.id.widget_flagship_daily_avg, dailyAvg);

        // 5. 绑定点击事件 Intents
        // 时钟图标
        views.setOnClickPendingIntent(R.id.btn_flagship_clock,
                buildSystemClockPendingIntent(context, widgetId));

        // 天气图标
        views.setOnClickPendingIntent(R.id.btn_flagship_weather,
                buildSystemWeatherPendingIntent(context, widgetId));

        // 预算卡片点击
        views.setOnClickPendingIntent(R.id.btn_flagship_budget_card,
                buildActivityIntent(context, widgetId, 4, mapOf("modal", "budget", "action", "open_budget")));

        // 剩余结余点击
        views.setOnClickPendingIntent(R.id.btn_flagship_budget_remaining_card,
                buildActivityIntent(context, widgetId, 5, mapOf("modal", "budget", "action", "open_budget")));

        // 本月收入卡片点击
        views.setOnClickPendingIntent(R.id.btn_flagship_month_income_card,
                buildActivityIntent(context, widgetId, 6, mapOf("modal", "keypad", "action", "quick_record", "type", "INCOME")));

        // 本月支出卡片点击
        views.setOnClickPendingIntent(R.id.btn_flagship_month_expense_card,
                buildActivityIntent(context, widgetId, 7, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE")));

        // 底部 Action 按钮
        views.setOnClickPendingIntent(R.id.btn_flagship_record_expense,
                buildActivityIntent(context, widgetId, 1, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE")));
        // This widget uses button codes 0 to 7 and 11 to 15, plus 801 and 802 for clock and
        // weather. Buttons with identical extras, such as this one and the expense card, still
        // need different codes to keep separate PendingIntents.
        views.setOnClickPendingIntent(R.id.btn_flagship_record_income,
                buildActivityIntent(context, widgetId, 2, mapOf("modal", "keypad", "action", "quick_record", "type", "INCOME")));
        views.setOnClickPendingIntent(R.id.btn_flagship_view_chart,
                buildActivityIntent(context, widgetId, 3, mapOf("view", "chart")));

        // 下方 5 个分类快速捷记按钮
        views.setOnClickPendingIntent(R.id.btn_flagship_cat_food,
                buildActivityIntent(context, widgetId, 11, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "餐饮")));
        views.setOnClickPendingIntent(R.id.btn_flagship_cat_shopping,
                buildActivityIntent(context, widgetId, 12, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "购物")));
        views.setOnClickPendingIntent(R.id.btn_flagship_cat_traffic,
                buildActivityIntent(context, widgetId, 13, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "交通")));
        views.setOnClickPendingIntent(R.id.btn_flagship_cat_daily,
                buildActivityIntent(context, widgetId, 14, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "日用")));
        views.setOnClickPendingIntent(R.id.btn_flagship_cat_fun,
                buildActivityIntent(context, widgetId, 15, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "娱乐")));

        // 点击根布局唤起主页
        views.setOnClickPendingIntent(R.id.widget_flagship_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制迷你 4 合一布局
     */
    public static void bindQuickFour(Context context, RemoteViews views, int widgetId) {
        // 点击主页按钮唤起应用主页
        views.setOnClickPendingIntent(R.id.btn_quick_four_home,
                buildActivityIntent(context, widgetId, 10, null));

        // 1. 点击“餐饮” -> 开启支出键盘，自动填写 type=EXPENSE & category=餐饮
        views.setOnClickPendingIntent(R.id.btn_cat_food,
                buildActivityIntent(context, widgetId, 11, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "餐饮")));

        // 2. 点击“购物” -> 开启支出键盘，自动填写 type=EXPENSE & category=购物
        views.setOnClickPendingIntent(R.id.btn_cat_shopping,
                buildActivityIntent(context, widgetId, 12, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "购物")));

        // 3. 点击“交通” -> 开启支出键盘，自动填写 type=EXPENSE & category=交通
        views.setOnClickPendingIntent(R.id.btn_cat_traffic,
                buildActivityIntent(context, widgetId, 13, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "交通")));

        // 4. 点击“日用” -> 开启支出键盘，自动填写 type=EXPENSE & category=日用
        views.setOnClickPendingIntent(R.id.btn_cat_daily,
                buildActivityIntent(context, widgetId, 14, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "日用")));

        // 点击整体布局容器 -> 唤起主页
        views.setOnClickPendingIntent(R.id.widget_quick_four_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制月度账单概览
     */
    public static void bindMonthSummary(Context context, RemoteViews views, int widgetId) {
        // Reading through getWidgetData applies any month rollover before the totals are shown.
        JSONObject data = getWidgetData(context);

        // 显示当月
        try {
            SimpleDateFormat sdf = beijingFormat("yyyy年M月");
            views.setTextViewText(R.id.widget_month_title, sdf.format(new Date()));
        } catch (Exception ignored) {}

        // The balance default already contains ¥, so it passes the symbol check unchanged.
        String income = data.optString("month_income", "¥ 0.00");
        String expense = data.optString("month_expense", "¥ 0.00");
        String balance = data.optString("month_balance", "-¥ 0.00");

        // 确保带货币符号
        if (!income.contains("¥")) income = "¥ " + income.trim();
        if (!expense.contains("¥")) expense = "¥ " + expense.trim();
        // Values without ¥ get the symbol added, with a minus sign kept in front. For example,
        // "1,200.00" becomes "¥ 1,200.00" and "-35.50" becomes "-¥ 35.50". Every hyphen is removed
        // before the sign is re-added.
        if (!balance.contains("¥")) balance = (balance.startsWith("-") ? "-¥ " : "¥ ") + balance.replace("-", "").trim();

        views.setTextViewText(R.id.widget_month_income, income);
        views.setTextViewText(R.id.widget_month_expense, expense);
        views.setTextViewText(R.id.widget_month_balance, balance);

        // 绑定底部动作
        views.setOnClickPendingIntent(R.id.widget_month_btn_expense,
                buildActivityIntent(context, widgetId, 1, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE")));
        views.setOnClickPendingIntent(R.id.widget_month_btn_income,
                buildActivityIntent(context, widgetId, 2, mapOf("modal", "keypad", "action", "quick_record", "type", "INCOME")));
        // Tapping the root opens the detail view. The flagship and ranking widgets use no extras
        // for their root.
        views.setOnClickPendingIntent(R.id.widget_month_root,
                buildActivityIntent(context, widgetId, 0, mapOf("view", "detail")));
    }

    /**
     * 绘制今日消费卡片
     */
    public static void bindTodayCard(Context context, RemoteViews views, int widgetId) {
        // today_expense was already cleared by getWidgetData if the Beijing date changed.
        JSONObject data = getWidgetData(context);

        // 日期与星期
        try {
            SimpleDateFormat sdf = beijingFormat("M月d日");
            String[] weekDays = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 indexes weekDays
            // directly: Saturday gives 6, "周六". The guard keeps the index non-negative.
            int day = Calendar.getInstance(BEIJING_TZ).get(Calendar.DAY_OF_WEEK) - 1;
            if (day < 0) day = 0;
            String dateText = sdf.format(new Date()) + " " + weekDays[day];
            views.setTextViewText(R.id.widget_today_date, dateText);
        } catch (Exception ignored) {}

        // 动态金额
        String todayExp = data.optString("today_expense", "¥ 0.00");
        String budget = data.optString("budget_remaining", "¥ 0.00");
        views.setTextViewText(R.id.widget_today_expense, todayExp);
        // The same stored remaining-budget string as on the flagship card, shown after a fixed
        // prefix.
        views.setTextViewText(R.id.widget_today_budget, "预算剩余: " + budget);

        // 点击事件
        views.setOnClickPendingIntent(R.id.widget_btn_detail,
                buildActivityIntent(context, widgetId, 1, mapOf("view", "detail")));
        // The record button sends no type extra, unlike the expense and income buttons elsewhere.
        views.setOnClickPendingIntent(R.id.widget_btn_record,
                buildActivityIntent(context, widgetId, 2, mapOf("modal", "keypad", "action", "quick_record")));
        views.setOnClickPendingIntent(R.id.widget_today_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制月度开支排行榜
     */
    public static void bindRankingBoard(Context context, RemoteViews views, int widgetId) {
        // Reading through getWidgetData means a month reset shows an empty top_categories list,
        // and that produces the placeholder row below.
        JSONObject data = getWidgetData(context);

        // 标题：显示当前月份
        try {
            SimpleDateFormat sdf = beijingFormat("yyyy年M月 财务看板");
            views.setTextViewText(R.id.widget_ranking_title, sdf.format(new Date()));
        } catch (Exception ignored) {}

        // 徽章
        int progress = data.optInt("budget_progress", 0);
        // Formatting errors fall back to a badge without the month. Progress is shown as the raw
        // stored number, not clamped.
        try {
            SimpleDateFormat sdf = beijingFormat("M月");
            views.setTextViewText(R.id.widget_ranking_budget_badge, sdf.format(new Date()) + "预算已用 " + progress + "%");
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_ranking_budget_badge, "预算已用 " + progress + "%");
        }

        // Stats (收入、支出、结余)
        String income = data.optString("month_income", "0.00").replace("¥", "").trim();
        String expense = data.optString("month_expense", "0.00").replace("¥", "").trim();
        String balance = data.optString("month_balance", "0.00").replace("¥", "").trim();
        views.setTextViewText(R.id.widget_ranking_month_income, income);
        views.setTextViewText(R.id.widget_ranking_month_expense, expense);
        views.setTextViewText(R.id.widget_ranking_month_balance, balance);

        // 本月共记 N 笔 (动态渲染)
        String txCount = data.optString("month_tx_count", "0笔");
        // The stored count already ends with its unit, so only the prefix is added. After a reset
        // it reads "0笔流水".
        views.setTextViewText(R.id.widget_ranking_tx_count, "本月共记 " + txCount);

        // 渲染分类排行，自动隐藏无数据行
        JSONArray topCategories = data.optJSONArray("top_categories");

        // 每行的布局 ID：行容器、图标、名称与占比、金额、进度条
        int[][] rankingViews = new int[][]{
            {R.id.ranking_row_1, R.id.ranking_icon_1, R.id.ranking_name_pct_1, R.id.ranking_amount_1, R.id.ranking_progress_1},
            {R.id.ranking_row_2, R.id.ranking_icon_2, R.id.ranking_name_pct_2, R.id.ranking_amount_2, R.id.ranking_progress_2},
            {R.id.ranking_row_3, R.id.ranking_icon_3, R.id.ranking_name_pct_3, R.id.ranking_amount_3, R.id.ranking_progress_3}
        };

        // The three rows are filled from top_categories by index. Each row is in one of three
        // states: filled from a valid entry, hidden, or the placeholder on the first row only.
        for (int i = 0; i < 3; i++) {
            int rowId = rankingViews[i][0];
            int iconId = rankingViews[i][1];
            int namePctId = rankingViews[i][2];
            int amountId = rankingViews[i][3];
            int progressId = rankingViews[i][4];

            JSONObject cat;
            // The assignment inside the condition reads an entry only when the index is in range
            // and the item is a JSON object.
            if (topCategories != null && i < topCategories.length() && (cat = topCategories.optJSONObject(i)) != null) {
                views.setViewVisibility(rowId, android.view.View.VISIBLE);
                String icon = cat.optString("icon", "🏷️");
                String name = cat.optString("name", "分类支出");
                icon = getCategoryEmoji(icon, name);
                String pct = cat.optString("percentage", "0.0%");
                String amount = cat.optString("amount", "¥ 0.00");
                int prog = cat.optInt("progress", 0);
                views.setTextViewText(iconId, icon);
                views.setTextViewText(namePctId, name + " " + pct);
                views.setTextViewText(amountId, amount);
                views.setProgressBar(progressId, 100, Math.min(100, Math.max(0, prog)), false);
            } else if (topCategories != null && topCategories.length() != 0) {
                views.setViewVisibility(rowId, android.view.View.GONE);
            } else if (i == 0) {
                // 无分类数据时只在第一行显示占位
                views.setViewVisibility(rowId, android.view.View.VISIBLE);
                // A missing or empty list shows this placeholder on the first row and hides the
                // others.
                views.setTextViewText(iconId, "☕");
                views.setTextViewText(namePctId, "本月暂无分类支出");
                views.setTextViewText(amountId, "¥ 0.00");
                views.setProgressBar(progressId, 100, 0, false);
            } else {
                views.setViewVisibility(rowId, android.view.View.GONE);
            }
        }

        // 绑定点击动作
        views.setOnClickPendingIntent(R.id.btn_ranking_view_report,
                buildActivityIntent(context, widgetId, 1, mapOf("view", "chart")));
        views.setOnClickPendingIntent(R.id.btn_ranking_record,
                buildActivityIntent(context, widgetId, 2, mapOf("modal", "keypad", "action", "quick_record")));
        views.setOnClickPendingIntent(R.id.widget_ranking_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制快捷活动组件
     */
    public static void bindQuickActions(Context context, RemoteViews views, int widgetId) {
        // Home uses code 10 and the root uses 0. Both carry no extras, so the code and URI path
        // are what keep their PendingIntents separate.
        views.setOnClickPendingIntent(R.id.btn_quick_actions_home,
                buildActivityIntent(context, widgetId, 10, null));
        views.setOnClickPendingIntent(R.id.btn_quick_actions_expense,
                buildActivityIntent(context, widgetId, 1, mapOf("modal", "keypad", "action", "quick_record", "type", "EXPENSE")));
        views.setOnClickPendingIntent(R.id.btn_quick_actions_income,
                buildActivityIntent(context, widgetId, 2, mapOf("modal", "keypad", "action", "quick_record", "type", "INCOME")));
        views.setOnClickPendingIntent(R.id.btn_quick_actions_chart,
                buildActivityIntent(context, widgetId, 3, mapOf("view", "chart")));
        views.setOnClickPendingIntent(R.id.widget_quick_actions_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制快速模板胶囊
     */
    public static void bindQuickTemplates(Context context, RemoteViews views, int widgetId) {
        // Templates arrive as a JSON array. Missing fields fall back per index to the built-in
        // sample rows.
        JSONObject data = getWidgetData(context);
        // optJSONArray returns null when the key is missing or holds no array; the branches below
        // handle that the same way as an empty list.
        JSONArray templates = data.optJSONArray("templates");
        
        // 配置备选 fallback 模板，以防 App 还没有同步过数据
        String[][] fallbackTemplates = new String[][]{
            {"☕", "瑞幸 ¥15", "tpl_luckin", "15.00", "餐饮"},
            {"🚇", "地铁 ¥4", "tpl_metro", "4.00", "交通"},
            {"🍜", "外卖 ¥25", "tpl_waimai", "25.00", "餐饮"}
        };

        // 胶囊布局 ID 定义
        int[][] templateViews = new int[][]{
            {R.id.template_capsule_1, R.id.template_icon_1, R.id.template_text_1},
            {R.id.template_capsule_2, R.id.template_icon_2, R.id.template_text_2},
            {R.id.template_capsule_3, R.id.template_icon_3, R.id.template_text_3}
        };

        for (int i = 0; i < 3; i++) {
            int capsuleId = templateViews[i][0];
            int iconId = templateViews[i][1];
            int textId = templateViews[i][2];

            JSONObject tpl;
            // Valid entries fill capsules 1 to 3 with request codes 20, 21 and 22. Each tap sends
            // the template id and name.
            if (templates != null && i < templates.length() && (tpl = templates.optJSONObject(i)) != null) {
                views.setViewVisibility(capsuleId, android.view.View.VISIBLE);
                // Each field falls back to the built-in template at the same index. A partial
                // entry can therefore show a sample name or id.
                String icon = tpl.optString("icon", fallbackTemplates[i][0]);
                String name = tpl.optString("name", fallbackTemplates[i][1]);
                icon = getCategoryEmoji(icon, name);
                // The id sent is the template's own id, or the sample id when the entry has none.
                String id = tpl.optString("id", fallbackTemplates[i][2]);
                
                views.setTextViewText(iconId, icon);
                views.setTextViewText(textId, name);
                
                // 绑定点击，以模板参数请求快捷记账
                views.setOnClickPendingIntent(capsuleId,
                        buildActivityIntent(context, widgetId, 20 + i, mapOf("action", "template_record", "template_id", id, "name", name)));
            } else if (templates == null || templates.length() == 0) {
                // 向前兼容兜底模板，当且仅当 JSON 完全没有模板时展示
                if (i < 2) {
                    // The sample capsules appear only when no template list is stored, and only in
                    // the first two positions. They use the same request codes as real templates.
                    views.setViewVisibility(capsuleId, android.view.View.VISIBLE);
                    views.setTextViewText(iconId, fallbackTemplates[i][0]);
                    views.setTextViewText(textId, fallbackTemplates[i][1]);
                    views.setOnClickPendingIntent(capsuleId,
                            buildActivityIntent(context, widgetId, 20 + i, mapOf("action", "template_record", "template_id", fallbackTemplates[i][2], "name", fallbackTemplates[i][1])));
                } else {
                    // 前两个兜底之外的位置隐藏，完全避免展示固定样本数据
                    views.setViewVisibility(capsuleId, android.view.View.GONE);
                }
            } else {
                // 模板列表有数据，但当前索引超出范围或该项无效，隐藏该胶囊
                views.setViewVisibility(capsuleId, android.view.View.GONE);
            }
        }

        // 绑定根布局空白处
        views.setOnClickPendingIntent(R.id.widget_quick_templates_root,
                buildActivityIntent(context, widgetId, 0, null));
    }

    /**
     * 绘制极速记账微组件
     */
    public static void bindQuickRecord(Context context, RemoteViews views, int widgetId) {
        // The whole widget is one button opening the record keypad with request code 1.
        views.setOnClickPendingIntent(R.id.widget_quick_root,
                buildActivityIntent(context, widgetId, 1, mapOf("modal", "keypad", "action", "quick_record")));
    }

    /**
     * 绘制极速打卡微组件
     */
    public static void bindPunch(Context context, RemoteViews views, int widgetId) {
        // The single tap target sends action=punch with request code 1. What the activity does
        // with it is decided there.
        views.setOnClickPendingIntent(R.id.widget_punch_root,
                buildActivityIntent(context, widgetId, 1, mapOf("action", "punch")));
    }

    /**
     * 绘制金额预算进度条
     */
    public static void bindBudgetBar(Context context, RemoteViews views, int widgetId) {
        // Reading through getWidgetData means a new month shows "¥ 0.00" and an empty bar.
        JSONObject data = getWidgetData(context);

        // 标题
        try {
            views.setTextViewText(R.id.widget_budget_title, "预算结余");
        } catch (Exception ignored) {}

        // 剩余预算
        String remaining = data.optString("budget_remaining", "¥ 0.00");
        views.setTextViewText(R.id.widget_budget_remaining, remaining);

        // 进度百分比
        int progress = data.optInt("budget_progress", 0);
        // The same 0..100 clamp as the flagship progress bar.
        views.setProgressBar(R.id.widget_budget_progress, 100, Math.min(100, Math.max(0, progress)), false);

        // 点击动作
        views.setOnClickPendingIntent(R.id.widget_budget_btn_record,
                buildActivityIntent(context, widgetId, 1, mapOf("modal", "keypad", "action", "quick_record")));
        // The root opens the budget dialog with code 0; the record button uses code 1. Together
        // with the URI path this keeps their PendingIntents separate.
        views.setOnClickPendingIntent(R.id.widget_budget_root,
                buildActivityIntent(context, widgetId, 0, mapOf("modal", "budget", "action", "open_budget")));
    }
}
