/*
 * Quick-four widget that draws widget_quick_four and fills it through
 * WidgetDataHelper.bindQuickFour for each id the base passes.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class QuickFourWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_quick_four;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindQuickFour(context, views, widgetId);
    }
}
