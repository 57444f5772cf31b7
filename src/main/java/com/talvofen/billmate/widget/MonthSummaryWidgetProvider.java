/*
 * Month-summary widget that draws widget_month_summary and fills it through
 * WidgetDataHelper.bindMonthSummary for each id.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class MonthSummaryWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_month_summary;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindMonthSummary(context, views, widgetId);
    }
}
