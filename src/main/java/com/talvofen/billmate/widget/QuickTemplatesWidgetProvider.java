/*
 * Quick-templates widget that draws widget_quick_templates_4x1 and fills it through
 * WidgetDataHelper.bindQuickTemplates for each id.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class QuickTemplatesWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_quick_templates_4x1;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindQuickTemplates(context, views, widgetId);
    }
}
