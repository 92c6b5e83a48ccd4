/*
 * Shows the user's riding records in a pull-to-refresh list, paging through the server by a
 * zero-based page number. Pull-down refresh and the retry text both reset page to 0 and replace
 * the list contents, while load-more increments page and appends. Both paths share getRouteRecord,
 * which closes the matching refresh or load-more state and then either updates the adapter or
 * switches to the retry text through failShow. Tapping a row opens BikeingDetailActivity with that
 * record.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.adapter.RouteAdapter;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.service.RidingRecordApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.view.refresh.PullToRefreshLayout;
import com.solneren.app.view.refresh.PullableListView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 行程
 */

public class RouteActivity extends BaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    /**
     * The same list instance is given to RouteAdapter, so clearing or appending here changes what
     * the adapter holds; onItemClick indexes into it by position.
     */
    private List<BikeChildInfo> lists;
    private RouteAdapter routeAdapter;
    /**
     * Zero-based page index sent with each request; it starts at 0 through the field default.
     */
    private int page;
    /**
     * Serves as both the error message and the retry button, and is visible only while the refresh
     * layout is hidden.
     */
    private TextView tvFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        tvFailed = findViewById(R.id.tv_failed);
        tvFailed.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("行程");
        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        listView = findViewById(R.id.content_view);
        listView.setOnItemClickListener(this);
        lists = new ArrayList<>();
        routeAdapter = new RouteAdapter(this, lists);
        listView.setAdapter(routeAdapter);
        // 延迟触发首次刷新
        handler.sendEmptyMessageDelayed(0, 200);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_failed:
                // Resets page and makes the list visible again so the retried refresh starts from
                // the first page on a shown layout.
                page = 0;
                failShow(1);
                refreshLayout.initRefresh();
                break;
            case R.id.iv_back:
                cancleActivity();
                break;
        }
    }

    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        page = 0;
        getRouteRecord(0);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // page is raised before the request, so the call asks for the next page; after the first
        // load it goes from 0 to 1.
        page++;
        getRouteRecord(1);
    }

    /**
     * flag 0 means refresh and 1 means load-more; it chooses which finish call stops the spinner
     * and whether the records replace or extend lists.
     */
    private void getRouteRecord(final int flag) {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RidingRecordApiService apiService = retrofit.create(RidingRecordApiService.class);
        Call<BikeInfo> call = apiService.getRouteRecord(token, page);
        call.enqueue(new Callback<BikeInfo>() {
            @Override
            public void onResponse(Call<BikeInfo> call, Response<BikeInfo> response) {
                // The spinner state is closed before the body is checked, so it stops on every
                // response path.
                if (flag == 0) {
                    refreshLayout.refreshFinish(0);
                } else {
                    refreshLayout.loadmoreFinish(0);
                }
                BikeInfo bikeInfo = response.body();
                // A null body, as with an error status, gets the same retry screen as a network
                // failure and keeps the previous text.
                if (bikeInfo == null) {
                    failShow(0);
                    return;
                }
                if (bikeInfo.success) {
                    List<BikeChildInfo> records = bikeInfo.data;
                    // Only a null data field counts as no data; an empty list goes on to the
                    // adapter, leaving the list empty after a refresh or unchanged after a
                    // load-more.
                    if (records == null) {
                        tvFailed.setText("没有数据,点击重试");
                        failShow(0);
                    } else {
                        if (flag == 0) {
                            lists.clear();
                            lists.addAll(records);
                        } else {
                            lists.addAll(records);
                        }
                        // The same list instance is passed back, so the adapter sees the replaced
                        // or extended contents.
                        routeAdapter.updateList(lists);
                    }
                } else {
                    tvFailed.setText(bikeInfo.msg + "点击重试");
                    failShow(0);
                }
            }

            @Override
            public void onFailure(Call<BikeInfo> call, Throwable t) {
                failShow(0);
                if (flag == 0) {
                    refreshLayout.refreshFinish(0);
                } else {
                    refreshLayout.loadmoreFinish(0);
                }
            }
        });
    }

    /**
     * flag 0 shows the retry text and hides the list; any other value does the reverse.
     */
    private void failShow(int flag) {
        if (flag == 0) {
            tvFailed.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            tvFailed.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes lists directly, so the row order must match the adapter's list.
        BikeChildInfo info = lists.get(position);
        Bundle bundle = new Bundle();
        bundle.putInt("from", 1);
        bundle.putSerializable("info", info);
        IntentUtil.startActivity(this, BikeingDetailActivity.class, bundle, true);
    }


    /**
     * Bound to the main looper at field setup; it ignores the message contents and only triggers
     * the delayed initRefresh scheduled from initView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshLayout.initRefresh();
        }
    };
}
