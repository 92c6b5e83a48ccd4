package com.solneren.app.view.refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps one content view that implements Pullable (declared as its only child in the layout).
 * Dragging down while the content is at its top shows a head bar; releasing past the bar's height
 * starts a refresh (OnRefreshListener.onRefresh) and keeps the bar shown until refreshFinish.
 * Dragging up at the bottom does the same with a foot bar, onLoadMore and loadmoreFinish.
 * The content follows the finger at half its speed; there are no animations.
 */
public class PullToRefreshLayout extends ViewGroup {
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;
    /** Result code of refreshFinish/loadmoreFinish that means success; any other value is a failure. */
    private static final int SUCCEED = 0;
    /** How long the result text stays before the bar is hidden. */
    private static final long DONE_SHOW_MS = 800;
    private static final float RATIO = 2f;

    private int state = -1;
    private OnRefreshListener listener;
    private View pullableView;
    private final LinearLayout headView;
    private final LinearLayout footView;
    /** Height of the head and foot bars, and the pull distance that arms a refresh or load. */
    private final int barHeight;
    /** Content offset: pullDownY >= 0 while the head shows, pullUpY <= 0 while the foot shows. */
    private float pullDownY;
    private float pullUpY;
    private float lastY;
    private boolean dragged;

    private final Runnable hideBars = new Runnable() {
        @Override
        public void run() {
            pullDownY = 0;
            pullUpY = 0;
            changeState(INIT);
            requestLayout();
        }
    };

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headView = makeBar(context);
        footView = makeBar(context);
        changeState(INIT);
    }

    private static LinearLayout makeBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(View.GONE);
        bar.addView(progress);
        TextView text = new TextView(context);
        text.setTextColor(Color.GRAY);
        text.setPadding(16, 0, 0, 0);
        bar.addView(text);
        return bar;
    }

    private static void setBar(LinearLayout bar, String text, boolean busy) {
        bar.getChildAt(0).setVisibility(busy ? View.VISIBLE : View.GONE);
        ((TextView) bar.getChildAt(1)).setText(text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pullableView = getChildCount() > 0 ? getChildAt(0) : null;
        addView(headView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        addView(footView, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a refresh from code: shows the head bar and calls onRefresh.
     */
    public void initRefresh() {
        removeCallbacks(hideBars);
        pullUpY = 0;
        pullDownY = barHeight;
        changeState(REFRESHING);
        requestLayout();
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /**
     * Ends a refresh: the head bar shows the result (0 = success) for a moment and is then hidden.
     */
    public void refreshFinish(int refreshResult) {
        setBar(headView, refreshResult == SUCCEED ? "刷新成功" : "刷新失败", false);
        finish();
    }

    /**
     * Ends a load-more: the foot bar shows the result (0 = success) for a moment and is then hidden.
     */
    public void loadmoreFinish(int refreshResult) {
        setBar(footView, refreshResult == SUCCEED ? "加载成功" : "加载失败", false);
        finish();
    }

    private void finish() {
        state = DONE;
        removeCallbacks(hideBars);
        postDelayed(hideBars, DONE_SHOW_MS);
    }

    private void changeState(int to) {
        if (state == to) {
            return;
        }
        state = to;
        switch (to) {
            case INIT:
                setBar(headView, "下拉刷新", false);
                setBar(footView, "上拉加载更多", false);
                break;
            case RELEASE_TO_REFRESH:
                setBar(headView, "释放立即刷新", false);
                break;
            case REFRESHING:
                setBar(headView, "正在刷新...", true);
                break;
            case RELEASE_TO_LOAD:
                setBar(footView, "释放立即加载", false);
                break;
            case LOADING:
                setBar(footView, "正在加载...", true);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - lastY) / RATIO;
                lastY = ev.getY();
                boolean pullState = state == INIT || state == RELEASE_TO_REFRESH || state == RELEASE_TO_LOAD;
                if (pullState && pullableView instanceof Pullable) {
                    Pullable pullable = (Pullable) pullableView;
                    if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && pullable.canPullDown())) {
                        pullDownY = Math.max(0, pullDownY + dy);
                        changeState(pullDownY >= barHeight ? RELEASE_TO_REFRESH : INIT);
                        dragged = true;
                        requestLayout();
                    } else if (pullUpY < 0 || (dy < 0 && pullable.canPullUp())) {
                        pullUpY = Math.min(0, pullUpY + dy);
                        changeState(-pullUpY >= barHeight ? RELEASE_TO_LOAD : INIT);
                        dragged = true;
                        requestLayout();
                    }
                    // While a bar is being pulled the content must not scroll too.
                    if (pullDownY > 0 || pullUpY < 0) {
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == RELEASE_TO_REFRESH) {
                    pullDownY = barHeight;
                    changeState(REFRESHING);
                    requestLayout();
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    pullUpY = -barHeight;
                    changeState(LOADING);
                    requestLayout();
                    if (listener != null) {
                        listener.onLoadMore(this);
                    }
                } else if (state == INIT) {
                    pullDownY = 0;
                    pullUpY = 0;
                    requestLayout();
                }
                // A drag is not a tap on the row under the finger.
                if (dragged) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barSpec = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        headView.measure(widthSpec, barSpec);
        footView.measure(widthSpec, barSpec);
        if (pullableView != null) {
            pullableView.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int offset = (int) (pullDownY + pullUpY);
        headView.layout(0, offset - barHeight, width, offset);
        if (pullableView != null) {
            pullableView.layout(0, offset, width, offset + height);
        }
        footView.layout(0, offset + height, width, offset + height + barHeight);
    }

    public interface OnRefreshListener {
        /** 刷新操作 */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /** 加载操作 */
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
