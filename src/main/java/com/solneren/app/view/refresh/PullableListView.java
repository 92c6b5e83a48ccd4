/*
 * Tells the Pullable caller whether the list sits at its top or bottom edge by comparing the first
 * or last visible child's edge with the list's padding. An empty list allows both pulls.
 */
package com.solneren.app.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that tells PullToRefreshLayout when it is scrolled to its top or bottom edge.
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            // 没有item的时候也可以下拉刷新
            return true;
        }
        // 滑到顶部了
        View first = getChildAt(0);
        // Position 0 being visible is not enough, because its row can still be scrolled partly
        // above the padding. For example, with paddingTop 0 and first.getTop() at -4, this returns
        // false.
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        if (getCount() == 0) {
            // 没有item的时候也可以上拉加载
            return true;
        }
        // 滑到底部了
        if (getLastVisiblePosition() != getCount() - 1) {
            return false;
        }
        // Child indices count from the first visible row, so last minus first visible position is
        // the last child's index. For example, rows 5 to 9 visible gives child 4.
        View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        return last != null && last.getBottom() <= getMeasuredHeight() - getPaddingBottom();
    }
}
