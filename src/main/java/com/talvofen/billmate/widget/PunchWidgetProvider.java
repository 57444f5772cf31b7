/*
 * Punch widget that draws widget_punch and fills it through WidgetDataHelper.bindPunch for each id
 * the base class passes.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class PunchWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_punch;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindPunch(context, views, widgetId);
    }
}
