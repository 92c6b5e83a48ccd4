/*
 * Decides what the user sees at launch and then opens IndexActivity. With no network, a dialog
 * that cannot be dismissed finishes the activity. On first launch the user pages through guide
 * images, and tapping the last one stores a flag and opens the index. Later launches with a saved
 * token ask the server about an ongoing ride and pass its details to the index. With no token, no
 * ride or a failed check, a launch ad loads and a handler-driven countdown opens the index.
 * onDestroy and destroyHandler set the handler field to null, and each network callback returns
 * early when it is null.
 */
package com.solneren.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solneren.app.R;
import com.solneren.app.adapter.SplashVpAdapter;
import com.solneren.app.bean.AdvanceAdDataInfo;
import com.solneren.app.bean.AdvanceDataInfo;
import com.solneren.app.bean.AdvanceInfo;
import com.solneren.app.bean.RidingChildInfo;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.GetAdApiService;
import com.solneren.app.service.IsRidingApiService;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.util.WifiUtil;
import com.solneren.app.view.dialog.AlertOneBtnDialog;
import com.solneren.app.view.dialog.DeleteDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * desc:引导页
 */

public class SplashActivity extends Activity implements View.OnClickListener {
    /**
     * One guide page per image, in this order; only the last page gets a tap listener in
     * initGuide.
     */
    private static final int[] pics = {R.mipmap.guide_one, R.mipmap.guide_two, R.mipmap.guide_three, R.mipmap.guide_four};
    private List<View> views;
    private SplashVpAdapter adapter;
    private ViewPager viewPager;
    private TextView tvCounter;
    /**
     * Seconds shown on the skip button; getAd overwrites the default 10 with the server's
     * show_time before counting starts.
     */
    private int countdown = 10;
    private ImageView ivBg;
    private String link;//广告点击跳转链接
    private String words;//跳转后的控件内容

    //广告倒计时
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is a one-second tick that reschedules itself. With countdown 3 the label
            // reads 3, then 2, then 1, and the next tick finds 0 and opens the index about three
            // seconds after the first tick.
            if (msg.what == 0) {
                handler.removeMessages(0);
                goIndex();
            } else if (msg.what == 1) {
                if (countdown != 0) {
                    tvCounter.setText("跳过 " + countdown);
                    countdown--;
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    // Setting the handler to null before leaving stops any later tick, and any
                    // network callback that arrives afterwards returns early.
                    destroyHandler();
                    goIndex();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Without a network the views are never looked up; the dialog's button is the only way out
        // and it finishes the activity.
        if (!WifiUtil.isConnectivity(this)) {
            showNetDialog();
        } else {
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
            viewPager = findViewById(R.id.viewpager);
            tvCounter = findViewById(R.id.tv_counter);
            tvCounter.setOnClickListener(this);
            ivBg = findViewById(R.id.iv_bg);
            ivBg.setOnClickListener(this);

            // The flag reads false until the last guide page is tapped, so the guide shows on
            // every launch until then.
            if (!SharedUtil.getBoolean(this, Constant.FIRST_SHRED, false)) {
                initGuide();
            } else {
                //判断有无token
                String token = SharedUtil.getString(this, Constant.TOKEN);
                // With no token the app goes straight to the ad; with a token it checks for a ride
                // first, and that check falls back to the ad.
                if (TextUtils.isEmpty(token)) {
                    getAd();
                } else {
                    isRiding(token);
                }
            }
        }
    }

    private void showNetDialog() {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", "网络连接异常，请检查网络", "知道了");
        // Back presses and outside touches cannot close the dialog, so the user must tap its
        // button, which finishes the activity.
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * 判断是否骑行
     *
     * @param token
     */
    private void isRiding(String token) {
        // Each call builds its own client; its interceptor logs nothing (the request carries the token).
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        final Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(Config.URL).addConverterFactory(GsonConverterFactory.create()).build();
        IsRidingApiService apiService = retrofit.create(IsRidingApiService.class);
        Call<RidingInfo> call = apiService.getRiding(token);
        call.enqueue(new Callback<RidingInfo>() {
            @Override
            public void onResponse(Call<RidingInfo> call, Response<RidingInfo> response) {
                // onDestroy nulls the handler: a late answer shows no dialog and opens nothing.
                if (handler == null) {
                    return;
                }
                RidingInfo body = response.body();
                // An empty body shows a toast and moves on to the ad, so the user still reaches
                // the index.
                if (body == null) {
                    ToastUtil.showCustomToast(SplashActivity.this, "服务器出错,请联系客服");
                    getAd();
                    return;
                }
                if (body.error == 10) {//token失效
                    // The user can log in (ok) or skip to the ad (cancel). Login is started with
                    // request code 0, and its result comes back through onActivityResult.
                    DeleteDialog deleteDialog = new DeleteDialog(SplashActivity.this, R.style.MyDialog, "登录失效，请重新登录");
                    deleteDialog.setOkListener(new OkClickInter() {
                        @Override
                        public void ok() {
                            Bundle bundle = new Bundle();
                            bundle.putString("flag", "isRiding");
                            IntentUtil.startActivityForResult(SplashActivity.this, LoginActivity.class, bundle, true, 0);
                        }
                    });
                    deleteDialog.setcanCleListener(new CancleClickInter() {
                        @Override
                        public void cancle() {
                            getAd();
                        }
                    });
                    deleteDialog.setCancelable(false);
                    deleteDialog.show();
                    return;
                }
                // On success the ride's fields go to goBundleIndex, which opens the index with
                // them after one second and shows no ad.
                if (body.success) {
                    RidingChildInfo data = body.data;
                    goBundleIndex(body.success, data.lock_no, data.create_time, data.create_longitude, data.create_latitude, data.lock_mac, data.currentTime, data.out_fence, data.rid);
                } else {
                    LogUtil.i("xiao", "没有骑行记录,调广告接口");
                    //调启动广告页
                    getAd();
                }
            }

            @Override
            public void onFailure(Call<RidingInfo> call, Throwable t) {
                // A failed request also leads to the ad, so a network error never leaves the user
                // on the splash.
                getAd();
            }
        });
    }

    /**
     * 启动页广告请求
     */
    private void getAd() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        final Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(Config.URL).addConverterFactory(GsonConverterFactory.create()).build();
        GetAdApiService apiService = retrofit.create(GetAdApiService.class);
        Call<AdvanceInfo> call = apiService.getAd(1);
        call.enqueue(new Callback<AdvanceInfo>() {
            @Override
            public void onResponse(Call<AdvanceInfo> call, Response<AdvanceInfo> response) {
                // onDestroy nulls the handler: a late answer neither loads the image nor counts down.
                if (handler == null) {
                    return;
                }
                AdvanceInfo body = response.body();
                // An empty body shows a toast and goes on to the index, as a failed request does.
                if (body == null) {
                    ToastUtil.showCustomToast(SplashActivity.this, "服务器出错,请联系客服");
                    goIndex();
                    return;
                }
                if (body.success) {
                    // The ad image and skip button become visible only when an ad is actually
                    // returned.
                    ivBg.setVisibility(View.VISIBLE);
                    tvCounter.setVisibility(View.VISIBLE);
                    AdvanceDataInfo data = body.data;
                    // Only the first entry of ad_data is used for the image, the link and the
                    // title.
                    AdvanceAdDataInfo adInfo = data.ad_data.get(0);
                    link = adInfo.link;
                    words = adInfo.words;
                    // Memory and disk caching are both off, so the image is downloaded again on
                    // every launch.
                    Glide.with(SplashActivity.this).load(adInfo.file_path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivBg);
                    countdown = data.slot_data.show_time;
                    // Starts the tick chain in the handler, which counts down from show_time.
                    sendCounter();
                } else {
                    //跳转首页
                    goIndex();
                }
            }

            @Override
            public void onFailure(Call<AdvanceInfo> call, Throwable t) {
                //跳转首页
                goIndex();
            }
        });
    }

    private void goBundleIndex(boolean isRiding, String lockNo, String createTime, double createongitude, double createLatitude, String locMac, String currentTime, int outFence, String rid) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isRiding", isRiding);
        bundle.putString("lockNo", lockNo);
        bundle.putString("createTime", createTime);
        bundle.putDouble("createLongitude", createongitude);
        bundle.putDouble("createLatitude", createLatitude);
        bundle.putString("locMac", locMac);
        bundle.putString("current_time", currentTime);
        bundle.putString("rid", rid);
        LogUtil.i("xiao", "splash    rid----" + rid);
        bundle.putInt("outFence", outFence);
        // A new Handler is used here, so nulling or clearing the countdown handler does not remove
        // this delayed launch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentUtil.startActivity(SplashActivity.this, IndexActivity.class, bundle, false);
                SplashActivity.this.overridePendingTransition(R.anim.zoomout, R.anim.zoomin);
                finish();
            }
        }, 1000);
    }

    private void goIndex() {
        // The not-fullscreen flag is set on the window before the index opens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        IntentUtil.startActivity(SplashActivity.this, IndexActivity.class, null, false);
        // The transition is applied right after startActivity; finish then removes the splash from
        // the back stack.
        overridePendingTransition(R.anim.zoomout, R.anim.zoomin);
        finish();
    }

    //初始化引导页
    private void initGuide() {
        viewPager.setVisibility(View.VISIBLE);
        views = new ArrayList<>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(mParams);
            iv.setImageResource(pics[i]);
            // Only the last page sets the flag, so the guide stays until the user reaches its
            // final image and taps it.
            if (i == pics.length - 1) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedUtil.putBoolean(SplashActivity.this, Constant.FIRST_SHRED, true);
                        goIndex();
                    }
                });
            }
            views.add(iv);
        }
        adapter = new SplashVpAdapter(views);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both message types so no tick runs after destruction. Nulling the field also
        // makes pending network callbacks return early.
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler = null;
        }
    }

    private void sendCounter() {
        handler.sendEmptyMessage(1);
    }

    private void destroyHandler() {
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Skip opens the index at once; the remaining tick messages are cleared in onDestroy.
        if (v.getId() == R.id.tv_counter) {
            goIndex();
        } else if (v.getId() == R.id.iv_bg) {
            // A tap on the ad acts only when a link is present. It removes pending ticks, which
            // pauses the countdown while the web page is open, and the page's result returns with
            // request code 0.
            if (link != null && !link.equals("")) {
                handler.removeMessages(1);
                Bundle userBundle = new Bundle();
                userBundle.putString("url", link);
                userBundle.putString("title", words);
                IntentUtil.startActivityForResult(this, AdHtmlFiveActivity.class, userBundle, true, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 opens the index, and result 15 checks for a ride again with the new token. Any
        // other result for request 0, such as backing out of login or the ad page, loads the ad
        // again and restarts the countdown.
        if (resultCode == 1) {
            goIndex();
        } else if (resultCode == 15) {//登录成功
            String token = SharedUtil.getString(SplashActivity.this, Constant.TOKEN);
            isRiding(token);
        } else if (requestCode == 0) {
            getAd();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng's onResume and onPause are paired here to track the activity's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
