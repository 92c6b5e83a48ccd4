/*
 * Lets the user pick a fare top-up amount or a period card and pay for it through WeChat Pay or
 * Alipay. initView reads the launching intent's extras and decides which amount options are
 * clickable. onClick sends taps to check, which sets the payment channel, and to changeNormal,
 * which sets the amount and payType; the recharge button calls getOrderInfo, which posts money,
 * checkPayFlag and payType to the server. The returned order data goes to weiPay or payAli
 * depending on checkPayFlag, and the Alipay result comes back through mHandler, which opens the
 * result screen via goResult.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.dalong.marqueeview.MarqueeView;
import com.solneren.app.R;
import com.solneren.app.alipayutil.PayResult;
import com.solneren.app.bean.OrderChildInfo;
import com.solneren.app.bean.OrderInfo;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 这是充值界面
 */

public class CarRechargeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivWeiPay;
    private ImageView ivAlipay;
    /**
     * Container for the speaker icon and scrolling notice; initView hides it when notice is null
     * or empty.
     */
    private LinearLayout Marquee;
    private ImageView speaker;
    private MarqueeView mMarqueeView;
    // 判断支付请求方式,默认为微信(2为微信,1为支付宝)
    private int checkPayFlag = 2;
    /**
     * Option views; changeNormal maps flags 0 to 5 to tvFive, tvTen, tvTwenty, tvFifty,
     * tvOneHundred and tvTwoHundred (5.0 to 200.0), and flags 7 to 9 to the week, month and season
     * cards.
     */
    private TextView tvTwoHundred;
    private TextView tvTen;
    private TextView tvFive;
    private TextView tvTwenty;
    private TextView tvFifty;
    private TextView tvOneHundred;
    private TextView tvWeekCard;
    private TextView tvMonthCard;
    private TextView tvSeasonCard;
    /**
     * Amount sent with the order; 5.0 matches the default selection (flag 0), and initView raises
     * it to 50.0 when pay is 1.
     */
    private double money = 5.0;
    /**
     * Order kind sent to the server: changeNormal sets 1 for plain amounts and 4, 5 and 6 for the
     * week, month and season cards.
     */
    private int payType = 1;
    /**
     * Read from the extras; values 3 to 7 show the day, week, month, season or year card message
     * in onClick and block a card order.
     */
    private int userType;
    /**
     * Marquee text from the extras; null or empty hides the marquee.
     */
    private String notice;
    /**
     * Registered with the app id in initView and used by weiPay to send the payment request.
     */
    private IWXAPI api;

    /**
     * Last option tapped, using changeNormal's flag numbers; the recharge button uses it to tell
     * card choices from plain amounts.
     */
    private int checkNumber;
    /**
     * Intent extra "pay", 0 when absent; 1 makes the three smallest amounts unclickable.
     */
    private int pay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_recharge);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        pay = getIntent().getIntExtra("pay", 0);
        // Registration has to happen before weiPay's sendReq can reach WeChat.
        api = WXAPIFactory.createWXAPI(this, Config.WEI_APPID);
        api.registerApp(Config.WEI_APPID);
        // 获取上一个页面传递过来的数据
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userType = extras.getInt("userType");
            notice = extras.getString("notice");
        }
        // The dialog is shown by getOrderInfo and cancelled in both of its callbacks.
        progressDialog = Commonutil.getDialog(this, "获取订单信息");
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("车费充值");
        findViewById(R.id.rl_weiPay).setOnClickListener(this);
        findViewById(R.id.rl_alipay).setOnClickListener(this);
        ivWeiPay = findViewById(R.id.iv_weiPay);
        ivAlipay = findViewById(R.id.iv_alipay);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        Marquee = findViewById(R.id.Marquee);
        speaker = findViewById(R.id.speaker);
        mMarqueeView = findViewById(R.id.mMarqueeView);

        // The view ids and field names do not match (tv_hundred is bound to tvFive, the 5.0
        // option); changeNormal's flags follow the field names.
        tvFive = findViewById(R.id.tv_hundred);
        tvTen = findViewById(R.id.tv_fiveHundred);
        tvTwenty = findViewById(R.id.tv_oneThousand);
        tvFifty = findViewById(R.id.tv_twoThousand);
        // Only the larger options get listeners here; the three smallest get theirs in the branch
        // below, depending on pay.
        tvFifty.setOnClickListener(this);
        tvOneHundred = findViewById(R.id.tv_fiveThousand);
        tvOneHundred.setOnClickListener(this);
        tvTwoHundred = findViewById(R.id.tv_OneBai);
        tvTwoHundred.setOnClickListener(this);
        tvWeekCard = findViewById(R.id.tv_weekCard);
        tvWeekCard.setOnClickListener(this);
        tvMonthCard = findViewById(R.id.tv_monthCard);
        tvMonthCard.setOnClickListener(this);
        tvSeasonCard = findViewById(R.id.tv_seasonCard);
        tvSeasonCard.setOnClickListener(this);

        /**
         * 如果pay为1,前三个金额选项不能点击,默认选中50元
         */
        if (pay == 1) {
            tvFive.setOnClickListener(null);
            tvTen.setOnClickListener(null);
            tvTwenty.setOnClickListener(null);
            tvFifty.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvFifty.setBackgroundResource(R.drawable.green_bt_shape);
            tvFive.setTextColor(ContextCompat.getColor(this, R.color.black_de));
            tvFive.setBackgroundResource(R.drawable.gray_white_kuang_shape);
            tvTen.setBackgroundResource(R.drawable.gray_white_kuang_shape);
            tvTwenty.setBackgroundResource(R.drawable.gray_white_kuang_shape);
            money = 50.0;
        } else {
            // With any pay value other than 1, including the default 0, all six amounts are
            // selectable.
            tvFive.setOnClickListener(this);
            tvTen.setOnClickListener(this);
            tvTwenty.setOnClickListener(this);
        }

        // 判断是否有跑马灯.有就显示,没有就隐藏
        if (notice == null || notice.equals("")) {
            Marquee.setVisibility(View.GONE);
            mMarqueeView.stopScroll();
        } else {
            Log.d("...", "initView: " + notice);
            Marquee.setVisibility(View.VISIBLE);
            // 把喇叭图片作为跑马灯的开头
            Glide.with(this).load(R.mipmap.speaker).into(speaker);
            mMarqueeView.setText(notice);
            mMarqueeView.startScroll();

        }

    }

    /**
     * Resets every option to unselected, then highlights the one given by flag and sets payType
     * and money to match. The three smallest amounts get the green frame when pay is 0 and the
     * gray one otherwise, so they keep looking disabled when pay is 1. Card flags 7, 8 and 9 set
     * payType 4, 5 and 6 and leave money as it was; any flag not listed leaves every option
     * unselected. Example: flag 4 gives tvOneHundred the filled green shape, payType 1 and money
     * 100.0.
     */
    private void changeNormal(int flag) {
        tvFive.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvTen.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvTwenty.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvFifty.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvOneHundred.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvTwoHundred.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvWeekCard.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvMonthCard.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        tvSeasonCard.setTextColor(ContextCompat.getColor(this, R.color.common_text_gray));
        if (pay == 0) {
            tvFive.setBackgroundResource(R.drawable.green_white_kuang_shape);
            tvTen.setBackgroundResource(R.drawable.green_white_kuang_shape);
            tvTwenty.setBackgroundResource(R.drawable.green_white_kuang_shape);
        } else {
            tvFive.setBackgroundResource(R.drawable.gray_white_kuang_shape);
            tvTen.setBackgroundResource(R.drawable.gray_white_kuang_shape);
            tvTwenty.setBackgroundResource(R.drawable.gray_white_kuang_shape);
        }
        tvFifty.setBackgroundResource(R.drawable.green_white_kuang_shape);
        tvOneHundred.setBackgroundResource(R.drawable.green_white_kuang_shape);
        tvTwoHundred.setBackgroundResource(R.drawable.green_white_kuang_shape);
        tvWeekCard.setBackgroundResource(R.drawable.green_white_kuang_shape);
        tvMonthCard.setBackgroundResource(R.drawable.green_white_kuang_shape);
        tvSeasonCard.setBackgroundResource(R.drawable.green_white_kuang_shape);

        if (flag == 0) {
            payType = 1;
            tvFive.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvFive.setBackgroundResource(R.drawable.green_bt_shape);
            money = 5.0;
        } else if (flag == 1) {
            payType = 1;
            tvTen.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvTen.setBackgroundResource(R.drawable.green_bt_shape);
            money = 10.0;
        } else if (flag == 2) {
            payType = 1;
            tvTwenty.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvTwenty.setBackgroundResource(R.drawable.green_bt_shape);
            money = 20.0;
        } else if (flag == 3) {
            payType = 1;
            tvFifty.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvFifty.setBackgroundResource(R.drawable.green_bt_shape);
            money = 50.0;
        } else if (flag == 4) {
            payType = 1;
            tvOneHundred.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvOneHundred.setBackgroundResource(R.drawable.green_bt_shape);
            money = 100.0;
        } else if (flag == 5) {
            payType = 1;
            tvTwoHundred.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvTwoHundred.setBackgroundResource(R.drawable.green_bt_shape);
            money = 200.0;
        } else if (flag == 7) {
            payType = 4;
            tvWeekCard.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvWeekCard.setBackgroundResource(R.drawable.green_bt_shape);
        } else if (flag == 8) {
            payType = 5;
            tvMonthCard.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvMonthCard.setBackgroundResource(R.drawable.green_bt_shape);
        } else if (flag == 9) {
            payType = 6;
            tvSeasonCard.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvSeasonCard.setBackgroundResource(R.drawable.green_bt_shape);
        }

    }


    /**
     * Payment rows go to check; amount and card options store checkNumber and call changeNormal
     * with the same number; tv_recharge places the order.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_weiPay:
                check(0);
                break;
            case R.id.rl_alipay:
                check(1);
                break;
            case R.id.tv_recharge:
                // 如果已经是日卡,周卡,月卡等用户,就不能购买其他的卡了
                if (checkNumber == 6 || checkNumber == 7 || checkNumber == 8 || checkNumber == 9 || checkNumber == 10) {
                    // Each break here leaves the switch, so getOrderInfo is skipped; a userType
                    // outside 3 to 7 goes on to the order. Example: checkNumber 8 with userType 4
                    // shows the week-card toast and sends nothing, while checkNumber 3 orders
                    // whatever userType is.
                    if (userType == 3) {
                        ToastUtil.showCustomToast(this, "您已经是日卡用户,不能再开其他卡");
                        break;
                    } else if (userType == 4) {
                        ToastUtil.showCustomToast(this, "您已经是周卡用户,不能再开其他卡");
                        break;
                    } else if (userType == 5) {
                        ToastUtil.showCustomToast(this, "您已经是月卡用户,不能再开其他卡");
                        break;
                    } else if (userType == 6) {
                        ToastUtil.showCustomToast(this, "您已经是季卡用户,不能再开其他卡");
                        break;
                    } else if (userType == 7) {
                        ToastUtil.showCustomToast(this, "您已经是年卡用户,不能再开其他卡");
                        break;
                    }
                }
                getOrderInfo();
                break;
            case R.id.tv_hundred:
                checkNumber = 0;
                changeNormal(0);
                break;
            case R.id.tv_fiveHundred:
                checkNumber = 1;
                changeNormal(1);
                break;
            case R.id.tv_oneThousand:
                checkNumber = 2;
                changeNormal(2);
                break;
            case R.id.tv_twoThousand:
                checkNumber = 3;
                changeNormal(3);
                break;
            case R.id.tv_fiveThousand:
                checkNumber = 4;
                changeNormal(4);
                break;
            case R.id.tv_OneBai:
                checkNumber = 5;
                changeNormal(5);
                break;
            case R.id.tv_weekCard:
                checkNumber = 7;
                changeNormal(7);
                break;
            case R.id.tv_monthCard:
                checkNumber = 8;
                changeNormal(8);
                break;
            case R.id.tv_seasonCard:
                checkNumber = 9;
                changeNormal(9);
                break;
            case R.id.iv_back:
                cancleActivity();
                break;
        }
    }


    /**
     * Every signing field comes from the server's order data; only packageValue and extData are
     * set here before the request goes to the API registered in initView.
     */
    private void weiPay(OrderChildInfo orderChildInfo) {
        PayReq req = new PayReq();
        req.appId = orderChildInfo.appid;
        req.partnerId = orderChildInfo.partnerid;
        req.prepayId = orderChildInfo.prepayid;
        req.nonceStr = orderChildInfo.noncestr;
        req.sign = orderChildInfo.sign;
        req.timeStamp = orderChildInfo.timestamp;
        req.packageValue = "Sign=WXPay";
        req.extData = "app data"; // optional
        api.sendReq(req);
    }

    /**
     * 0 selects WeChat (checkPayFlag 2) and 1 selects Alipay (checkPayFlag 1), swapping the two
     * check icons; any other value changes nothing.
     */
    private void check(int i) {
        if (i == 0) {
            checkPayFlag = 2;
            ivWeiPay.setImageResource(R.mipmap.pay_checked);
            ivAlipay.setImageResource(R.mipmap.pay_unchecked);
        } else if (i == 1) {
            checkPayFlag = 1;
            ivWeiPay.setImageResource(R.mipmap.pay_unchecked);
            ivAlipay.setImageResource(R.mipmap.pay_checked);

        }
    }

    /**
     * Closes the screen with the slide-right transition; both the back icon and the hardware back
     * key come here.
     */
    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through cancleActivity for the same animation; the method returns false for
        // every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        return false;
    }


    /**
     * 获取车费充值订单信息
     */
    private void getOrderInfo() {
        Commonutil.startDialog(this, progressDialog);
        String token = SharedUtil.getString(this, Constant.TOKEN);
        // A new Retrofit instance is built for each request on the shared okHttpClient.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        QueryOrderApiService queryOrderApiService = retrofit.create(QueryOrderApiService.class);
        // money, checkPayFlag and payType are read when the button is tapped, so taps after this
        // do not change the request already sent.
        Call<OrderInfo> call = queryOrderApiService.getOrderInfo(token, "车费充值", "车费充值", money, checkPayFlag, payType);
        call.enqueue(new Callback<OrderInfo>() {
            @Override
            public void onResponse(Call<OrderInfo> call, Response<OrderInfo> response) {
                // Retrofit on Android delivers these callbacks on the main thread, so the dialog
                // and toasts can be touched directly.
                progressDialog.cancel();
                OrderInfo orderInfo = response.body();
                if (orderInfo == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                    return;
                }
                if (orderInfo.success) {
                    // checkPayFlag is read again when the response arrives, so the channel
                    // selected at that moment decides which SDK gets the order data.
                    if (checkPayFlag == 1) {
                        payAli(orderInfo.data);
                    } else if (checkPayFlag == 2) {
                        // 如果是微信支付
                        weiPay(orderInfo.data);
                    }
                } else {
                    ToastUtil.showCustomToast(CarRechargeActivity.this, orderInfo.msg);
                }
            }

            @Override
            public void onFailure(Call<OrderInfo> call, Throwable t) {
                progressDialog.cancel();
                ToastUtil.showCustomToast(CarRechargeActivity.this, "获取信息失败");
            }
        });
    }


    /**
     * 支付宝支付的方法
     */
    private void payAli(OrderChildInfo orderInfo) {
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread and its
        // result map is posted to mHandler for the main thread.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(CarRechargeActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo.sign, true);
                Message msg = new Message();
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        new Thread(authRunnable).start();

    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it is bound to the main looper and handleMessage can update the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the map posted by payAli's runnable, the only sender to this handler.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            LogUtil.i("xiao", "handleMessage resultStatus------" + resultStatus + "   resultInfo---------" + resultInfo);
            // 状态为9000则判断为支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                goResult(0);
                finish();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                Toast.makeText(CarRechargeActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
            } else {
                goResult(1);
                finish();
            }
        }
    };

    /**
     * 跳转到结果界面
     *
     * @param flag 传递一个参数,作为判断充值成功与失败的标志
     */
    private void goResult(int flag) {
        Bundle bundle = new Bundle();
        // resultFlag is 0 for success and 1 for failure, as chosen by mHandler.
        bundle.putInt("resultFlag", flag);
        IntentUtil.startActivity(this, PayResultActivity.class, bundle, true);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // 设置跑马灯自动滚动开始播放
        mMarqueeView.startScroll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMarqueeView.stopScroll();
    }
}
