/*
 * Shows the user's investment details in a list with pull-to-refresh and paged loading. Both
 * refresh and load-more go through getOrderInfo: page 0 replaces the adapter and resets count to
 * 1, while a load-more request asks for page count and appends to the existing adapter. An empty
 * page sets count to 999, which onLoadMoreRequested takes as the end of the data.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.solneren.app.R;
import com.solneren.app.adapter.DetailsAdapter;
import com.solneren.app.bean.DetailsInfo;
import com.solneren.app.service.QueryDetailsApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.CustomLoadMoreView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 这是投资明细界面
 */

public class DetailsActivity extends BaseActivity implements View.OnClickListener ,SwipeRefreshLayout.OnRefreshListener , BaseQuickAdapter.RequestLoadMoreListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private DetailsAdapter detailsAdapter;
    private String token;
    /**
     * Next page to request: 1 after a refresh, raised by one per loaded page, and 999 once a page
     * comes back empty.
     */
    private int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        token = SharedUtil.getString(this, Constant.TOKEN);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("投资明细");
        findViewById(R.id.iv_back).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The first page is requested here; the adapter and list setup only happen when that
        // response arrives.
        getOrderInfo(0);
    }

    /**
     * 设置加载没有数据时的View
     */
    private void showEmptyView() {
        // Inflated with the list's parent for layout params but not attached; called only after a
        // refresh that returned no rows.
        detailsAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false));
    }

    @Override
    public void onRefresh() {
        getOrderInfo(0);
    }

    @Override
    public void onLoadMoreRequested() {
        if (count == 999) {
            detailsAdapter.loadMoreEnd(false);
        } else {
            getOrderInfo(count);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }

    }

    /**
     * 获取投资明细信息
     *
     * @param num 当num=0的时候,说明是刷新,否则是加载更多
     */
    private void getOrderInfo(int num) {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        QueryDetailsApiService queryDetailsApiService = retrofit.create(QueryDetailsApiService.class);
        // The page number num is sent with a fixed third argument of 6 on every request.
        Call<DetailsInfo> call = queryDetailsApiService.getDetailsInfo(token, num, 6);
        call.enqueue(new Callback<DetailsInfo>() {
            @Override
            public void onResponse(Call<DetailsInfo> call, Response<DetailsInfo> response) {
                DetailsInfo detailsInfo = response.body();
                // The refresh spinner is stopped for load-more responses too, before the body is
                // checked.
                refreshLayout.setRefreshing(false);
                if (detailsInfo == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                    return;
                }
                if (detailsInfo.success) {
                    if (num == 0) {
                        // 刷新后从第一页重新加载更多
                        count = 1;
                        // A refresh builds a new adapter, dropping all earlier pages, and
                        // registers the load-more listener on it again.
                        detailsAdapter = new DetailsAdapter(detailsInfo.data);
                        detailsAdapter.setOnLoadMoreListener(DetailsActivity.this, recyclerView);
                        if (detailsInfo.data.size() == 0) {
                            showEmptyView();
                        }
                    } else {
                        count++;
                        detailsAdapter.addData(detailsInfo.data);
                        detailsAdapter.loadMoreComplete();
                        //判断是否到底
                        if (detailsInfo.data.size() == 0) {
                            // The sentinel 999 overwrites the count just incremented, so
                            // onLoadMoreRequested stops fetching.
                            count = 999;
                        }
                    }
                    // The layout manager, load-more view and adapter are set with a refresh's new
                    // adapter only, so an appended page keeps the list where it was scrolled.
                    if (num == 0) {
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(DetailsActivity.this));
                        detailsAdapter.setLoadMoreView(new CustomLoadMoreView());
                        recyclerView.setAdapter(detailsAdapter);
                    }

                } else {
                    ToastUtil.showCustomToast(DetailsActivity.this, detailsInfo.msg);
                }
            }

            @Override
            public void onFailure(Call<DetailsInfo> call, Throwable t) {
                // t is null when this is called from onResponse for a missing body.
                Log.d("...", "onFailure: " + t);
                refreshLayout.setRefreshing(false);
                // A failed refresh has no load-more footer to reset, and after a failed first load
                // detailsAdapter is still null.
                if (num != 0) {
                    // The footer offers a retry of the same page (count has not moved on).
                    detailsAdapter.loadMoreFail();
                }
                ToastUtil.showCustomToast(DetailsActivity.this, "获取信息失败");
            }
        });
    }


}
