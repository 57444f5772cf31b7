/*
 * Flagship dashboard widget. It draws widget_flagship_4x4 through bindFlagshipDashboard, and after
 * every id is drawn it starts the asynchronous weather refresh.
 */
package com.talvofen.billmate.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

/**
 * The only widget that shows weather, so its updates also start the weather refresh, which
 * redraws it through updateAppWidget once new data is stored.
 */
public class FlagshipDashboardWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_flagship_4x4;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindFlagshipDashboard(context, views, widgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing comes first, so each id shows whatever bind finds now instead of waiting for the
        // refresh.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WidgetDataHelper.refreshWeatherAsync(context);
    }

    /**
     * Static redraw of a single id. A new instance is enough because draw reads no instance
     * fields.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        new FlagshipDashboardWidgetProvider().draw(context, appWidgetManager, widgetId);
    }
}
