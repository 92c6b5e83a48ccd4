// Stand-in for BaseRecyclerViewAdapterHelper (com.chad.library.adapter.base.BaseQuickAdapter):
// a RecyclerView adapter over a list of items, one layout per row filled by convert(), with an
// optional empty view and a load-more footer. When the end of the list is bound and load more
// is on, the listener is asked once for the next page, until loadMoreComplete or loadMoreEnd;
// after loadMoreFail, a tap on the footer asks again.
package com.chad.library.adapter.base;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int LOADING_VIEW = 0x00000222;
    private static final int EMPTY_VIEW = 0x00000555;
    private static final int ITEM_VIEW = 0;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final int layoutResId;
    protected List<T> mData;
    private View emptyView;
    private LoadMoreView loadMoreView;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private int loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
    private boolean loadEndGone;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    /** Fills one row from its item. */
    protected abstract void convert(K helper, T item);

    public void addData(Collection<? extends T> newData) {
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    /** Shown as the only row while the list has no items. */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        this.loadMoreView = loadMoreView;
        loadMoreView.setLoadMoreStatus(loadMoreStatus);
    }

    /** Turns load more on; the request is posted to recyclerView's message queue. */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
        setStatus(LoadMoreView.STATUS_DEFAULT);
    }

    /** The page asked for has arrived; the next one may be asked for. */
    public void loadMoreComplete() {
        setStatus(LoadMoreView.STATUS_DEFAULT);
        notifyDataSetChanged();
    }

    /** The page asked for did not arrive; the footer shows the failure and a tap on it asks again. */
    public void loadMoreFail() {
        setStatus(LoadMoreView.STATUS_FAIL);
        notifyDataSetChanged();
    }

    /** There is no more data; gone hides the footer, otherwise it shows the end view. */
    public void loadMoreEnd(boolean gone) {
        loadEndGone = gone;
        setStatus(LoadMoreView.STATUS_END);
        notifyDataSetChanged();
    }

    private void setStatus(int status) {
        loadMoreStatus = status;
        if (loadMoreView != null) {
            loadMoreView.setLoadMoreStatus(status);
        }
    }

    private boolean hasFooter() {
        return loadMoreListener != null && loadMoreView != null && !mData.isEmpty()
                && !(loadMoreStatus == LoadMoreView.STATUS_END && loadEndGone);
    }

    private boolean showsEmptyView() {
        return mData.isEmpty() && emptyView != null;
    }

    @Override
    public int getItemCount() {
        if (showsEmptyView()) {
            return 1;
        }
        return mData.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmptyView()) {
            return EMPTY_VIEW;
        }
        return position < mData.size() ? ITEM_VIEW : LOADING_VIEW;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == EMPTY_VIEW) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            view = emptyView;
        } else {
            int layout = viewType == LOADING_VIEW ? loadMoreView.getLayoutId() : layoutResId;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        return createBaseViewHolder(view);
    }

    /** Rows are plain BaseViewHolders; K is BaseViewHolder for every adapter that uses this. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        switch (holder.getItemViewType()) {
            case EMPTY_VIEW:
                break;
            case LOADING_VIEW:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadMoreStatus == LoadMoreView.STATUS_FAIL) {
                            setStatus(LoadMoreView.STATUS_DEFAULT);
                            notifyDataSetChanged();
                        }
                    }
                });
                autoLoadMore();
                loadMoreView.convert(holder);
                break;
            default:
                convert(holder, mData.get(position));
                if (position == mData.size() - 1) {
                    autoLoadMore();
                }
                break;
        }
    }

    /** Asks for the next page once; the call is posted so the listener may change the list. */
    private void autoLoadMore() {
        if (loadMoreListener == null || loadMoreStatus != LoadMoreView.STATUS_DEFAULT) {
            return;
        }
        setStatus(LoadMoreView.STATUS_LOADING);
        final RequestLoadMoreListener listener = loadMoreListener;
        Runnable request = new Runnable() {
            @Override
            public void run() {
                listener.onLoadMoreRequested();
            }
        };
        if (recyclerView != null) {
            recyclerView.post(request);
        } else {
            new Handler(Looper.getMainLooper()).post(request);
        }
    }
}
