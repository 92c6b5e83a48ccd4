package com.solneren.app.view;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.solneren.app.R;

/**
 * The load-more footer of the investment records list (view_load_more): a spinner while the next
 * page loads, a retry hint when it fails and a line when there is no more data.
 */
public class CustomLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.view_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_load_end_view;
    }
}
