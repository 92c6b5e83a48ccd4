/*
 * Fragment that shows records fetched from AwardApiService with the stored token in a
 * pull-to-refresh list, paging through them with a zero-based counter. Pulling down resets the
 * counter and replaces the list, and pulling up advances it and appends the next page. Each
 * request goes through getRechareRecord, which builds Retrofit on the fragment's single
 * OkHttpClient and finishes whichever gesture started it. An error, a null result or a failed call
 * hides the list behind tvFailed. Tapping tvFailed resets the page, brings the list back and asks
 * the layout to refresh.
 */
package com.solneren.app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.adapter.RechargeAdapter;
import com.solneren.app.bean.RechargeChildInfo;
import com.solneren.app.bean.RechargeInfo;
import com.solneren.app.service.AwardApiService;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.view.refresh.PullToRefreshLayout;
import com.solneren.app.view.refresh.PullableListView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AwardFragment extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    private TextView tvFailed;
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private RechargeAdapter rechargeAdapter;
    private List<RechargeChildInfo> lists;
    /**
     * Page index sent with each request: onRefresh and the retry tap set it to 0, and onLoadMore
     * raises it before sending, so the first load-more after a refresh asks for page 1.
     */
    private int page;

    protected HttpLoggingInterceptor httpLoggingInterceptor;
    protected OkHttpClient okHttpClient;

    /**
     * Bound to the looper of the thread that constructs the fragment, and used only for the
     * delayed initRefresh queued in initView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshLayout.initRefresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capital_detail, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        initOkHttp();
        tvFailed = view.findViewById(R.id.tv_failed);
        tvFailed.setOnClickListener(this);
        refreshLayout = view.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        listView = view.findViewById(R.id.content_view);
        lists = new ArrayList<>();
        // The adapter holds this same list, which the callbacks change in place before calling
        // updateList.
        rechargeAdapter = new RechargeAdapter(getActivity(), lists);
        listView.setAdapter(rechargeAdapter);

        // Posting with a 200 ms delay makes initRefresh run after onCreateView has returned the
        // inflated view.
        handler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * The null checks build the interceptor and client once per fragment instance, and every
     * request reuses this client.
     */
    private void initOkHttp() {
        if (httpLoggingInterceptor == null) {
            httpLoggingInterceptor = new HttpLoggingInterceptor();
            // NONE: requests carry the token and answers the user's records, so nothing is logged.
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        if (okHttpClient == null) {
            //设置okhttpclient的拦截器
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor).build();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        page = 0;
        getRechareRecord(0);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        page++;
        getRechareRecord(1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_failed:
                page = 0;
                // Flag 1 makes the list visible again before the refresh starts.
                failShow(1);
                refreshLayout.initRefresh();
                break;
        }
    }

    private void getRechareRecord(final int flag) {//0为下拉，1为上拉
        String token = SharedUtil.getString(getActivity(), Constant.TOKEN);
        // A new Retrofit instance is built on each call, always on the shared client.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        AwardApiService apiService = retrofit.create(AwardApiService.class);
        Call<RechargeInfo> call = apiService.getRechargecord(token, page);
        call.enqueue(new Callback<RechargeInfo>() {
            @Override
            public void onResponse(Call<RechargeInfo> call, Response<RechargeInfo> response) {
                // Retrofit on Android delivers this on the main thread, and the gesture is
                // finished first so the indicator stops whatever the body holds.
                if (flag == 0) {
                    refreshLayout.refreshFinish(0);
                } else {
                    refreshLayout.loadmoreFinish(0);
                }
                RechargeInfo rechargeInfo = response.body();
                // tvFailed keeps whatever text it last had on this path.
                if (rechargeInfo == null) {
                    // no body on HTTP error responses
                    failShow(0);
                    return;
                }
                if (rechargeInfo.success) {
                    List<RechargeChildInfo> rechargeChildInfoList = rechargeInfo.data;
                    // Only a null list counts as no data; an empty list takes the else branch, and
                    // on a refresh that clears the rows and shows the list empty.
                    if (rechargeChildInfoList == null) {
                        tvFailed.setText("没有明细,点击重试");
                        failShow(0);
                    } else {
                        // Example: with 10 rows shown, a refresh returning 10 leaves 10, while a
                        // load-more returning 10 leaves 20.
                        if (flag == 0) {
                            lists.clear();
                            lists.addAll(rechargeChildInfoList);
                        } else {
                            lists.addAll(rechargeChildInfoList);
                        }
                        rechargeAdapter.updateList(lists);
                    }
                } else {
                    tvFailed.setText(rechargeInfo.msg + "点击重试");
                    failShow(0);
                }
            }

            @Override
            public void onFailure(Call<RechargeInfo> call, Throwable t) {
                LogUtil.i("xiao", "onFailure  ---" + t.getMessage());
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
     * Flag 0 shows the retry text and hides the list, and any other value does the reverse.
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
}
