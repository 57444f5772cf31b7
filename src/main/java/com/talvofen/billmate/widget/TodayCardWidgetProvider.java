/*
 * Today-card widget that draws widget_today_card and fills it through
 * WidgetDataHelper.bindTodayCard for each id the base passes.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class TodayCardWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_today_card;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindTodayCard(context, views, widgetId);
    }
}
