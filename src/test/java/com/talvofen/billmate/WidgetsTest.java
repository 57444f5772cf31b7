/*
 * Drives the home-screen widget providers under Robolectric the way the page and the system would.
 * setUp builds a MainActivity only to obtain its bridge, and sync hands widget JSON to that bridge
 * and delivers the update broadcasts it caused to their providers. The helpers then read back the
 * views that ShadowAppWidgetManager rendered. A tap is checked by clicking a rendered view and
 * popping the activity it started. Weather refreshes run on WidgetDataHelper's background
 * executor, so the weather tests call drainWeather before reading the flagship views.
 */
package com.talvofen.billmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvofen.billmate.server.LocalAppServer;
import com.talvofen.billmate.widget.BudgetBarWidgetProvider;
import com.talvofen.billmate.widget.FlagshipDashboardWidgetProvider;
import com.talvofen.billmate.widget.MonthSummaryWidgetProvider;
import com.talvofen.billmate.widget.PunchWidgetProvider;
import com.talvofen.billmate.widget.QuickActionsWidgetProvider;
import com.talvofen.billmate.widget.QuickFourWidgetProvider;
import com.talvofen.billmate.widget.QuickRecordWidgetProvider;
import com.talvofen.billmate.widget.QuickTemplatesWidgetProvider;
import com.talvofen.billmate.widget.RankingBoardWidgetProvider;
import com.talvofen.billmate.widget.TodayCardWidgetProvider;
import com.talvofen.billmate.widget.WeatherActionActivity;
import com.talvofen.billmate.widget.WidgetDataHelper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the same WidgetDataHelper formatter the widgets use, so a sync carrying these
     * keys counts as current and is not treated as stale.
     */
    private final String monthKey = WidgetDataHelper.beijingFormat("yyyy-MM").format(new Date());
    private final String dateKey = WidgetDataHelper.beijingFormat("yyyy-MM-dd").format(new Date());
    /**
     * The month label that prefixes the ranking badge and the stored budget_label, a month number
     * followed by 月.
     */
    private final String monthLabel = WidgetDataHelper.beijingFormat("M月").format(new Date());
    private ShadowAppWidgetManager widgets;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Finishes any weather refreshes still queued on the executor before this test creates
        // widgets, so they cannot redraw its views.
        drainWeather();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The activity is only needed to reach the bridge; the bridge stores the widget data that
        // sync passes in, which stored() reads back.
        bridge = MainActivityLaunchTest.bridge(activity);
    }

    @Test
    public void syncedDataIsDrawnByEachProviderAndTapsOpenTheApp() throws Exception {
        // Each createWidget binds a new widget id to a provider and layout; these ids also appear
        // in the data URIs that assertOpensApp checks.
        int f = widgets.createWidget(FlagshipDashboardWidgetProvider.class, R.layout.widget_flagship_4x4);
        int q4 = widgets.createWidget(QuickFourWidgetProvider.class, R.layout.widget_quick_four);
        int m = widgets.createWidget(MonthSummaryWidgetProvider.class, R.layout.widget_month_summary);
        int t = widgets.createWidget(TodayCardWidgetProvider.class, R.layout.widget_today_card);
        int r = widgets.createWidget(RankingBoardWidgetProvider.class, R.layout.widget_ranking_board_4x2);
        int a = widgets.createWidget(QuickActionsWidgetProvider.class, R.layout.widget_quick_actions_4x1);
        int tp = widgets.createWidget(QuickTemplatesWidgetProvider.class, R.layout.widget_quick_templates_4x1);
        int qr = widgets.createWidget(QuickRecordWidgetProvider.class, R.layout.widget_quick_record);
        int p = widgets.createWidget(PunchWidgetProvider.class, R.layout.widget_punch);
        int b = widgets.createWidget(BudgetBarWidgetProvider.class, R.layout.widget_budget_bar);
        // The figures mix raw and preformatted values, and budget_progress 130 and the ranking
        // progress values 150 and -4 lie outside 0 to 100, to exercise formatting and clamping.
        sync("{'month_key':'" + monthKey + "','date_key':'" + dateKey + "','month_income':'12.00','month_expense':'¥ 88.00',"
                + "'month_balance':'-3.50','month_tx_count':'5笔流水','today_expense':'¥ 18.00','budget_remaining':'¥ 800.00',"
                + "'budget_progress':130,'weather_temp':'20°C 阴 · 西湖','templates':[{'icon':'☕','name':'咖啡 ¥18','id':'tpl_9'}],"
                + "'top_categories':[{'icon':'food','name':'餐饮','percentage':'60%','amount':'¥ 52.80','progress':150},"
                + "{'name':'交通','progress':-4}]}");

        assertEquals("20°C 阴 · 西湖", text(f, R.id.widget_flagship_weather_temp));
        assertEquals("剩余 ¥ 800.00", text(f, R.id.widget_flagship_budget_tag));
        // budget_progress 130 is drawn clamped to 100, while the ranking badge further down still
        // prints the raw 130%.
        assertEquals(100, progress(f, R.id.widget_flagship_budget_progress));
        // The clock button opens the system date settings instead of the app.
        assertEquals(Settings.ACTION_DATE_SETTINGS, tap(f, R.id.btn_flagship_clock).getAction());
        // An expense quick-record into a fixed category: the intent carries exactly these four
        // extras, each repeated as a query parameter of its data URI.
        assertOpensApp(f, R.id.btn_flagship_cat_food, 11, "modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "餐饮");

        assertOpensApp(q4, R.id.btn_cat_traffic, 13, "modal", "keypad", "action", "quick_record", "type", "EXPENSE", "category", "交通");

        // The month summary formats raw figures: '12.00' gains '¥ ', the already formatted '¥
        // 88.00' is kept, and '-3.50' becomes '-¥ 3.50', with the sign ahead of the currency sign.
        assertEquals("¥ 12.00 ¥ 88.00 -¥ 3.50", text(m, R.id.widget_month_income) + " " + text(m, R.id.widget_month_expense)
                + " " + text(m, R.id.widget_month_balance));
        assertOpensApp(m, R.id.widget_month_root, 0, "view", "detail");

        assertEquals("¥ 18.00", text(t, R.id.widget_today_expense));
        assertEquals("预算剩余: ¥ 800.00", text(t, R.id.widget_today_budget));
        assertOpensApp(t, R.id.widget_btn_record, 2, "modal", "keypad", "action", "quick_record");

        assertEquals(monthLabel + "预算已用 130%", text(r, R.id.widget_ranking_budget_badge));
        // The ranking board shows month_income and month_balance exactly as synced, unlike the
        // month summary above.
        assertEquals("12.00 -3.50 本月共记 5笔流水", text(r, R.id.widget_ranking_month_income) + " "
                + text(r, R.id.widget_ranking_month_balance) + " " + text(r, R.id.widget_ranking_tx_count));
        // The icon key food is drawn as 🍜, and this row's synced progress of 150 is clamped to 100
        // below.
        assertEquals("🍜 餐饮 60% ¥ 52.80", text(r, R.id.ranking_icon_1) + " " + text(r, R.id.ranking_name_pct_1) + " " + text(r, R.id.ranking_amount_1));
        // A row with no icon, percentage or amount falls back to 🏷️, 0.0% and ¥ 0.00, and its
        // progress of -4 is clamped to 0.
        assertEquals("🏷️ 交通 0.0% ¥ 0.00", text(r, R.id.ranking_icon_2) + " " + text(r, R.id.ranking_name_pct_2) + " " + text(r, R.id.ranking_amount_2));
        assertEquals(100, progress(r, R.id.ranking_progress_1));
        assertEquals(0, progress(r, R.id.ranking_progress_2));
        // Only two categories were synced, so the third row is hidden rather than left blank.
        assertEquals(View.GONE, view(r, R.id.ranking_row_3).getVisibility());
        assertOpensApp(r, R.id.btn_ranking_view_report, 1, "view", "chart");

        assertOpensApp(a, R.id.btn_quick_actions_chart, 3, "view", "chart");

        // One synced template replaces the fallback set entirely, so capsules 2 and 3 are hidden.
        assertEquals("☕ 咖啡 ¥18", text(tp, R.id.template_icon_1) + " " + text(tp, R.id.template_text_1));
        assertEquals(View.GONE, view(tp, R.id.template_capsule_2).getVisibility());
        assertEquals(View.GONE, view(tp, R.id.template_capsule_3).getVisibility());
        // A template tap carries action, template_id and name but no modal extra; the first
        // capsule uses request code 20.
        assertOpensApp(tp, R.id.template_capsule_1, 20, "action", "template_record", "template_id", "tpl_9", "name", "咖啡 ¥18");

        assertOpensApp(qr, R.id.widget_quick_root, 1, "modal", "keypad", "action", "quick_record");
        assertOpensApp(p, R.id.widget_punch_root, 1, "action", "punch");

        assertEquals("预算结余 ¥ 800.00", text(b, R.id.widget_budget_title) + " " + text(b, R.id.widget_budget_remaining));
        // The same budget_progress as on the flagship, so 130 is again drawn as 100.
        assertEquals(100, progress(b, R.id.widget_budget_progress));
        assertOpensApp(b, R.id.widget_budget_root, 0, "modal", "budget", "action", "open_budget");
    }

    @Test
    public void providersAreRegisteredForUpdatesWithInfoNamingTheirLayout() throws Exception {
        Object[][] widgetsInfo = {
                {FlagshipDashboardWidgetProvider.class, R.xml.widget_flagship_4x4_info, R.layout.widget_flagship_4x4},
                {QuickFourWidgetProvider.class, R.xml.widget_quick_four_info, R.layout.widget_quick_four},
                {MonthSummaryWidgetProvider.class, R.xml.widget_month_summary_info, R.layout.widget_month_summary},
                {TodayCardWidgetProvider.class, R.xml.widget_today_card_info, R.layout.widget_today_card},
                {RankingBoardWidgetProvider.class, R.xml.widget_ranking_board_info, R.layout.widget_ranking_board_4x2},
                {QuickActionsWidgetProvider.class, R.xml.widget_quick_actions_info, R.layout.widget_quick_actions_4x1},
                {QuickTemplatesWidgetProvider.class, R.xml.widget_quick_templates_info, R.layout.widget_quick_templates_4x1},
                {QuickRecordWidgetProvider.class, R.xml.widget_quick_record_info, R.layout.widget_quick_record},
                {PunchWidgetProvider.class, R.xml.widget_punch_info, R.layout.widget_punch},
                {BudgetBarWidgetProvider.class, R.xml.widget_budget_bar_info, R.layout.widget_budget_bar}};
        // Counts every receiver in this package that accepts APPWIDGET_UPDATE; the size check
        // below fails if a provider is added without a row in this table, or if another receiver
        // starts handling that action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(widgetsInfo.length, receivers.size());
        for (Object[] widget : widgetsInfo) {
            // getReceiverInfo throws NameNotFoundException for a class not declared as a receiver,
            // so an undeclared provider also fails the test.
            ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, (Class<?>) widget[0]), PackageManager.GET_META_DATA);
            assertTrue(receiver.exported);
            // The appwidget.provider meta-data must point at this provider's own info resource.
            assertEquals(widget[1], receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            XmlResourceParser info = app.getResources().getXml((int) widget[1]);
            // Skips the document start to reach the root element, where initialLayout is read.
            while (info.next() != XmlResourceParser.START_TAG) { }
            // 0 is the default when the attribute is missing, and it never equals a generated
            // layout id.
            assertEquals(widget[2], info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        }
    }

    @Test
    public void monthAndDayRolloverZeroFiguresOnTheNextDraw() throws Exception {
        int m = widgets.createWidget(MonthSummaryWidgetProvider.class, R.layout.widget_month_summary);
        int t = widgets.createWidget(TodayCardWidgetProvider.class, R.layout.widget_today_card);
        // A January 2000 month_key and date_key are older than today, so both widgets draw zeros
        // even though the payload has figures.
        sync("{'month_key':'2000-01','date_key':'2000-01-31','month_income':'¥ 9.00','today_expense':'¥ 5.00','templates':[{'name':'x'}]}");
        assertEquals("¥ 0.00 ¥ 0.00", text(m, R.id.widget_month_income) + " " + text(t, R.id.widget_today_expense));
        JSONObject stored = stored();
        // After a stale sync the stored data is rewritten: both keys move to today, budget_label
        // becomes this month's label followed by 暂无预算, and the one synced template survives.
        assertEquals(monthKey + " " + dateKey + " " + monthLabel + "暂无预算 1", stored.getString("month_key") + " "
                + stored.getString("date_key") + " " + stored.getString("budget_label") + " " + stored.getJSONArray("templates").length());

        // Current month but stale day: the month income of ¥ 9.00 is shown, today_expense is still
        // zeroed, and date_key is rewritten to today.
        sync("{'month_key':'" + monthKey + "','date_key':'2000-01-31','month_income':'¥ 9.00','today_expense':'¥ 5.00'}");
        assertEquals("¥ 9.00 ¥ 0.00", text(m, R.id.widget_month_income) + " " + text(t, R.id.widget_today_expense));
        assertEquals(dateKey, stored().getString("date_key"));

        // Without month_key, updated_at dates the figures; a month label that is not this month's is stale.
        for (String dated : new String[]{"'updated_at':'2000-01-31T08:00:00+08:00'", "'month_key':'" + monthKey + "','budget_label':'本月预算'"}) {
            // Each payload is one dating fragment plus month_income, and the fragment doubles as
            // the assertion message, so a failure names its case.
            sync("{" + dated + ",'month_income':'¥ 9.00'}");
            assertEquals(dated, "¥ 0.00", text(m, R.id.widget_month_income));
        }
    }

    @Test
    public void unsyncedWidgetsShowFallbackTemplatesAndRankingPlaceholder() {
        // No sync has happened in this test, so both providers draw their built-in fallbacks.
        int tp = widgets.createWidget(QuickTemplatesWidgetProvider.class, R.layout.widget_quick_templates_4x1);
        int r = widgets.createWidget(RankingBoardWidgetProvider.class, R.layout.widget_ranking_board_4x2);
        assertEquals("☕ 瑞幸 ¥15 🚇 地铁 ¥4", text(tp, R.id.template_icon_1) + " " + text(tp, R.id.template_text_1) + " "
                + text(tp, R.id.template_icon_2) + " " + text(tp, R.id.template_text_2));
        assertEquals(View.GONE, view(tp, R.id.template_capsule_3).getVisibility());
        // The second fallback capsule opens with code 21 and template id tpl_metro, with the same
        // extras as a synced template.
        assertOpensApp(tp, R.id.template_capsule_2, 21, "action", "template_record", "template_id", "tpl_metro", "name", "地铁 ¥4");

        // With no categories, the first row becomes a ☕ placeholder with a zero amount and the
        // other rows are hidden.
        assertEquals("☕ 本月暂无分类支出 ¥ 0.00", text(r, R.id.ranking_icon_1) + " " + text(r, R.id.ranking_name_pct_1) + " " + text(r, R.id.ranking_amount_1));
        assertEquals(View.VISIBLE, view(r, R.id.ranking_row_1).getVisibility());
        assertEquals(View.GONE, view(r, R.id.ranking_row_2).getVisibility());
        assertEquals(View.GONE, view(r, R.id.ranking_row_3).getVisibility());
    }

    @Test
    public void flagshipUpdateRefreshesWeatherFromTheServerAndKeepsDataOnFailure() throws Exception {
        // LocalAppServer is closed when the try block exits, including after a failed assertion.
        try (LocalAppServer server = LocalAppServer.http()) {
            server.putWeather("杭州", new JSONObject("{'weather_temp':'18°C 晴','weather_air':'空气良 60','weather_icon':'☀️'}"));
            int f = widgets.createWidget(FlagshipDashboardWidgetProvider.class, R.layout.widget_flagship_4x4);
            // The base URL ends in '/' here, while the fallback test below syncs one without it,
            // so both forms are exercised.
            String base = "'server_base_url':'" + server.baseUrl() + "/','month_key':'" + monthKey + "','date_key':'" + dateKey + "'";

            sync("{" + base + ",'weather_city_pref':'杭州','weather_district_pref':'西湖','weather_temp':'20°C 阴'}");
            // The sync leads to a weather refresh for the city pref; draining waits for it, and
            // its result replaces the synced 20°C 阴 on the flagship.
            drainWeather();
            assertEquals("18°C 晴 空气良 60 ☀️", text(f, R.id.widget_flagship_weather_temp) + " "
                    + text(f, R.id.widget_flagship_weather_text) + " " + text(f, R.id.widget_flagship_weather_icon));
            // The refreshed city and district are written back into the stored widget data.
            assertEquals("杭州 西湖", stored().getString("weather_city") + " " + stored().getString("weather_district"));

            // No weather is registered for this city; the string is parsed and re-serialised so
            // that it matches, character for character, what sync passes to the bridge.
            String unknown = new JSONObject("{" + base + ",'weather_city_pref':'拉萨','weather_temp':'5°C 雪'}").toString();
            sync(unknown);
            drainWeather();
            // A failed refresh leaves the stored JSON exactly as synced, and the synced
            // temperature stays on screen.
            assertEquals(unknown, app.getSharedPreferences(WidgetDataHelper.PREF_NAME, 0).getString(WidgetDataHelper.KEY_DATA_JSON, null));
            assertEquals("5°C 雪", text(f, R.id.widget_flagship_weather_temp));
        }
    }

    @Test
    public void weatherTapOpensAnInstalledWeatherAppElseTheApp() {
        int f = widgets.createWidget(FlagshipDashboardWidgetProvider.class, R.layout.widget_flagship_4x4);
        // The weather button starts WeatherActionActivity rather than a weather app directly; the
        // choice is made when that activity runs.
        Intent tap = tap(f, R.id.btn_flagship_weather);
        assertEquals(WeatherActionActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // With no launcher activity installed for the package registered below, the tap falls back
        // to MainActivity, asking it to refresh weather and show the detail view.
        Intent opened = weatherAction(tap);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("refresh_weather detail", opened.getStringExtra("action") + " " + opened.getStringExtra("view"));

        ComponentName moji = new ComponentName("com.moji.mjweather", "com.moji.mjweather.MainActivity");
        // Adds an activity with a MAIN/LAUNCHER filter for that package, which the shadow package
        // manager then reports as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(moji);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(moji, launcher);
        // Once that package has a launcher activity, the same tap starts it instead of the app.
        assertEquals(moji, weatherAction(tap).getComponent());
    }

    @Test
    public void weatherTapFallbackRefreshesTheFlagshipWeatherAndOpensTheDetailTab() throws Exception {
        try (LocalAppServer server = LocalAppServer.http()) {
            int f = widgets.createWidget(FlagshipDashboardWidgetProvider.class, R.layout.widget_flagship_4x4);
            sync("{'server_base_url':'" + server.baseUrl() + "','month_key':'" + monthKey + "','date_key':'" + dateKey
                    + "','weather_city_pref':'杭州','weather_temp':'20°C 阴'}");
            drainWeather();
            // The server's weather changes only after the first drain, so 9°C 雨 can appear only
            // through the refresh started by opening the app.
            server.putWeather("杭州", new JSONObject("{'weather_temp':'9°C 雨','weather_air':'空气优 30','weather_icon':'🌧️'}"));

            // MainActivity is created with the intent that the fallback produced, which makes it
            // request a flagship weather refresh; drainWeather then waits for that refresh.
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, weatherAction(tap(f, R.id.btn_flagship_weather))).create().get();
            drainWeather();
            assertEquals("9°C 雨", text(f, R.id.widget_flagship_weather_temp));
            // The page's pending event names the detail view under the key detail.
            assertEquals("detail", new JSONObject(MainActivityLaunchTest.bridge(opened).consumePendingAppEvent()).get("detail"));
        }
    }

    /** Runs WeatherActionActivity as the tap starts it; it must close and hand on what it opened. */
    private Intent weatherAction(Intent tap) {
        // create() alone runs onCreate, where the activity must pick its target, start it and
        // finish.
        ActivityController<WeatherActionActivity> controller = Robolectric.buildActivity(WeatherActionActivity.class, tap).create();
        assertTrue(controller.get().isFinishing());
        // Pops the activity that it started; a null here makes the callers' assertions fail.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The page's sync through the bridge, then each update broadcast delivered to the provider it names, as
     * Android does (Robolectric hands an explicit broadcast to every receiver whose filter matches).
     */
    private void sync(String json) throws Exception {
        // Re-serialising turns the single-quoted test JSON into standard JSON before it crosses
        // the bridge.
        bridge.updateWidgetData(new JSONObject(json).toString());
        // Idles the main looper so that anything the bridge posted has run before the recorded
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent update : shadowOf(app).getBroadcastIntents()) {
            // Only update broadcasts are replayed, and each must be explicit because the provider
            // class is taken from its component; a new provider instance receives each one.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(update.getAction())) {
                ((BroadcastReceiver) Class.forName(update.getComponent().getClassName()).getConstructor().newInstance()).onReceive(app, update);
            }
        }
        // Clears the record so the next sync does not deliver these updates a second time.
        shadowOf(app).clearBroadcastIntents();
    }

    /** Waits for the weather refreshes queued so far (one thread runs them in order), then for the main thread. */
    private static void drainWeather() throws Exception {
        // WEATHER_EXECUTOR is a private static field of WidgetDataHelper, so it is reached by
        // reflection.
        Field executor = WidgetDataHelper.class.getDeclaredField("WEATHER_EXECUTOR");
        // The empty task submitted next finishes only after every task queued before it; if that
        // takes longer than 15 seconds, get throws TimeoutException and the test fails.
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(15, TimeUnit.SECONDS);
        // Idles the main thread afterwards, so work the refreshes handed to it has run before
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject stored() throws Exception {
        // Reads the data the bridge stored, or an empty object when nothing is stored yet, so a
        // missing key throws JSONException.
        return new JSONObject(app.getSharedPreferences(WidgetDataHelper.PREF_NAME, 0).getString(WidgetDataHelper.KEY_DATA_JSON, "{}"));
    }

    private View view(int widgetId, int viewId) {
        // getViewFor gives the view the shadow built from the widget's latest RemoteViews, so
        // reads reflect the most recent draw.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private int progress(int widgetId, int viewId) {
        return ((ProgressBar) view(widgetId, viewId)).getProgress();
    }

    private Intent tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each tap reads
        // the activity it started, or null if it started none.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A tap opens MainActivity with exactly these extras, also carried in its billmate://widget/id/code data. */
    private void assertOpensApp(int widgetId, int viewId, int code, String... extras) {
        Intent opened = tap(widgetId, viewId);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Uri data = opened.getData();
        assertEquals("billmate://widget/" + widgetId + "/" + code, data.getScheme() + "://" + data.getAuthority() + data.getPath());
        // extras alternates key and value, so four strings mean exactly two extras; any extra the
        // provider adds beyond these fails here.
        assertEquals(extras.length / 2, opened.getExtras().size());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], opened.getStringExtra(extras[i]));
            assertEquals(extras[i + 1], data.getQueryParameter(extras[i]));
        }
    }
}
