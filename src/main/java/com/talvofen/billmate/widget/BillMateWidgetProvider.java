/*
 * Subclasses supply only a layout id and a bind step; this class loops over the ids and pushes the
 * views. draw builds a new RemoteViews every time, so bind must set everything the layout shows.
 */
package com.talvofen.billmate.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * What the ten widgets share: each update draws the widget's layout with its WidgetDataHelper
 * binder, once for every widget id.
 */
public abstract class BillMateWidgetProvider extends AppWidgetProvider {
    /**
     * Layout resource drawn for every id of this widget.
     */
    protected abstract int layout();

    protected abstract void bind(Context context, RemoteViews views, int widgetId);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            draw(context, appWidgetManager, widgetId);
        }
    }

    /**
     * Package-private so static entry points can redraw one id outside onUpdate.
     */
    void draw(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout());
        bind(context, views, widgetId);
        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
