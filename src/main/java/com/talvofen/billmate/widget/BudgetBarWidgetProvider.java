/*
 * Budget-bar widget that draws widget_budget_bar and fills it through
 * WidgetDataHelper.bindBudgetBar; the base class handles each id.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class BudgetBarWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_budget_bar;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindBudgetBar(context, views, widgetId);
    }
}
