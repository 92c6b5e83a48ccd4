/*
 * Shows a pull-to-refresh list of system messages built in memory from two fixed MessageInfo
 * entries, with no network or stored data. initView fills the list, attaches MessageAdapter, then
 * posts a delayed message so the field handler calls initRefresh on the layout once it exists.
 * Pull-to-refresh finishes after a two-second delay and load-more finishes at once; neither
 * changes the list. The back icon and the back key both close the page with a slide-out animation.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.adapter.MessageAdapter;
import com.solneren.app.bean.MessageInfo;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.view.refresh.PullToRefreshLayout;
import com.solneren.app.view.refresh.PullableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener  {

   private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private MessageAdapter messageAdapter;
    private List<MessageInfo> lists;

    /**
     * Built during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // refreshLayout is set in initView before the message is sent, so it is not null here;
            // msg.what is ignored.
            refreshLayout.initRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView)(findViewById(R.id.tv_title))).setText("消息");
        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        listView = findViewById(R.id.content_view);
        lists = new ArrayList<>();


        // Only two objects are created and each is added five times, so the list holds ten
        // references alternating riding, parking; changing one entry changes all five of its
        // repeats.
        MessageInfo ridingInfo = new MessageInfo();
        ridingInfo.setTitle("联联单车文明骑行秘籍");
        ridingInfo.setContent("联联单车想让自行车回归城市，更想让你感受文明的美好，亲，我看你骨骼惊奇不如“骑心协力，文明骑行吧");
        lists.add(ridingInfo);
        MessageInfo parkingInfo = new MessageInfo();
        parkingInfo.setTitle("单车不需要固定车桩");
        parkingInfo.setContent("请将单车停放在路边公共停车区域内，方便他人取用，更想让你感受文明的美好，亲，我看你骨骼惊奇不如“骑心协力，文明骑行吧");
        lists.add(parkingInfo);
        lists.add(ridingInfo);
        lists.add(parkingInfo);
        lists.add(ridingInfo);
        lists.add(parkingInfo);
        lists.add(ridingInfo);
        lists.add(parkingInfo);
        lists.add(ridingInfo);
        lists.add(parkingInfo);

        messageAdapter = new MessageAdapter(this,lists);
        listView.setAdapter(messageAdapter);

        // Sent last, after the adapter is set, so the 200 ms delayed call acts on a layout that
        // already has its content.
        handler.sendEmptyMessageDelayed(0, 200);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                cancleActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭页面
     */
    private void cancleActivity(){
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        // Returns false for every key, so no key event is reported as handled; for the back key
        // the page has already been finished by then.
        return false;
    }


    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Each pull creates its own main-thread Handler that reports refresh status 0 after 2000
        // ms; nothing is reloaded, so two quick pulls give two delayed finish calls.
        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                refreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        // Load-more ends immediately with status 0 and nothing is appended to lists.
        refreshLayout.loadmoreFinish(0);
    }




}
