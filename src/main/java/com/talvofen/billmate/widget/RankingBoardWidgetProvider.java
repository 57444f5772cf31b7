/*
 * Ranking-board widget that draws widget_ranking_board_4x2 and fills it through
 * WidgetDataHelper.bindRankingBoard for each id.
 */
package com.talvofen.billmate.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.talvofen.billmate.R;

public class RankingBoardWidgetProvider extends BillMateWidgetProvider {
    @Override
    protected int layout() {
        return R.layout.widget_ranking_board_4x2;
    }

    @Override
    protected void bind(Context context, RemoteViews views, int widgetId) {
        WidgetDataHelper.bindRankingBoard(context, views, widgetId);
    }
}
