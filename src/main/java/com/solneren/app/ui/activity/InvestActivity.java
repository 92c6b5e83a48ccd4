/*
 * Lets the user invest in a number of shared bicycles and pay for them by WeChat or Alipay. At
 * start protocol fetches the agreement text and the unit price. It shows the agreement in a dialog
 * whose close button ends the screen, and it renders a price line. Each edit of the count runs
 * afterTextChanged, which stores amount and redraws the total from unit. The pay button checks the
 * count and the identity values on Constant and asks for confirmation, then getOrderInfo requests
 * an order with checkPayFlag. The signed data goes to WeChat or, on a worker thread, to Alipay.
 * Alipay's result comes back through mHandler on the main thread.
 */
package com.solneren.app.ui.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.solneren.app.R;
import com.solneren.app.alipayutil.PayResult;
import com.solneren.app.bean.InvestOrderChildInfo;
import com.solneren.app.bean.InvestOrderInfo;
import com.solneren.app.bean.ProtocolDataInfo;
import com.solneren.app.bean.ProtocolInfo;
import com.solneren.app.service.GetProtocolApiService;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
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

import me.drakeet.materialdialog.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InvestActivity extends BaseActivity implements TextWatcher, View.OnClickListener{
    /**
     * This value is sent to the server with the order and also chooses the payment branch
     * afterwards. Any value other than 11 takes the WeChat path, and only check changes it.
     */
    private int checkPayFlag = 22;//22为微信支付,11为支付宝
    private ImageView ivWeiPay;
    private ImageView ivAlipay;
    /**
     * Price per bicycle, set only when the agreement request succeeds. Until then it is 0.0, so
     * any total typed earlier shows as 0.0.
     */
    private double unit;
    private EditText invest_count;
    private TextView invest_cipher;
    /**
     * Read once in initView and used by protocol; getOrderInfo reads the token again into its own
     * local variable.
     */
    private String token;

    /**
     * Created and registered in initView, then used by weiPay to hand the payment request to
     * WeChat.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this,R.color.white);
        initView();

    }
    private void initView(){
        // The WeChat API is registered here, before any payment request can be sent.
        api = WXAPIFactory.createWXAPI(this, Config.WEI_APPID);
        api.registerApp(Config.WEI_APPID);
        token = SharedUtil.getString(this, Constant.TOKEN);
        ((TextView)findViewById(R.id.tv_title)).setText("共享投资");
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setTextColor(ContextCompat.getColor(this, R.color.green));
        tvRight.setText("投资明细");
        tvRight.setOnClickListener(this);

        ivWeiPay = findViewById(R.id.iv_weiPay);
        ivAlipay = findViewById(R.id.iv_alipay);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        findViewById(R.id.rl_weiPay).setOnClickListener(this);
        findViewById(R.id.rl_alipay).setOnClickListener(this);

        invest_count = findViewById(R.id.invest_count);
        invest_cipher = findViewById(R.id.invest_cipher);

        // The watcher is attached after invest_cipher is found, because afterTextChanged writes
        // into it.
        invest_count.addTextChangedListener(this);
        // protocol runs last because it needs token and invest_cipher, which are set above.
        protocol();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_weiPay:
                check(0);
                break;

            case R.id.rl_alipay:
                check(1);
                break;
            case R.id.tv_recharge:
                // Only an empty count is rejected here; the text is not otherwise checked before
                // the order request parses it.
                if(invest_count.getText().toString()!= null && ! invest_count.getText().toString().equals("")) {

                    // Both static identity values on Constant must be non-empty before the
                    // confirmation dialog is shown; otherwise a toast tells the user to contact
                    // support.
                    if (Constant.REAL_NAME != null && !Constant.REAL_NAME.equals("") && Constant.CARD_ID != null && !Constant.CARD_ID.equals("")){
                        final MaterialDialog dialog = new MaterialDialog(this);
                        dialog.setMessage("尊敬的" + Constant.REAL_NAME + "(身份证号：" +  Constant.CARD_ID + "),您正在投资" + invest_count.getText() + "辆易骑单车，请确保您的投资信息正确再支付!")
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // getOrderInfo only queues the network call, so the dialog
                                    // closes at once and the result arrives later in its callback.
                                    getOrderInfo();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("关闭", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    }else {
                        Toast.makeText(this,"身份信息错误,请联系客服人员",Toast.LENGTH_SHORT).show();
                    }


                }else{
                    Toast.makeText(this,"请填写投资共享单车数量~",Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.tv_right:

                IntentUtil.startActivity(this,DetailsActivity.class,null,true);
                break;

            case R.id.iv_back:
                finish();
                break;
        }

    }


    /**
     * 0 selects WeChat (22) and 1 selects Alipay (11), and the two check icons are swapped to
     * match. Any other argument leaves the state as it is.
     */
    private void check(int payFlag){
        if (payFlag == 0){
            checkPayFlag = 22;
            ivWeiPay.setImageResource(R.mipmap.pay_checked);
            ivAlipay.setImageResource(R.mipmap.pay_unchecked);
        }else if (payFlag == 1){
            checkPayFlag = 11;
            ivWeiPay.setImageResource(R.mipmap.pay_unchecked);
            ivAlipay.setImageResource(R.mipmap.pay_checked);
        }
    }

    private void protocol(){
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);//这里可以选择拦截级别
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();

        Retrofit retrofit = new Retrofit.Builder().
                client(okHttpClient).
                baseUrl(Config.URL).
                addConverterFactory
                        (GsonConverterFactory.create()).build();
        GetProtocolApiService getProtocolApiService = retrofit.create(GetProtocolApiService.class);
        Call<ProtocolInfo> getProtocol = getProtocolApiService.GetProtocol(token);
        // enqueue runs the request off the main thread. Retrofit on Android delivers these
        // callbacks on the main thread, so the views and dialogs can be touched directly.
        getProtocol.enqueue(new Callback<ProtocolInfo>() {
            @Override
            public void onResponse(Call<ProtocolInfo> call, Response<ProtocolInfo> response) {

                final ProtocolInfo protocolInfo = response.body();
                // body() is null for a non-2xx response or an empty body, and that shows the
                // server-error toast. A body with success false shows nothing.
                if (protocolInfo == null){
                    ToastUtil.showCustomToast(InvestActivity.this,"服务器出错,请联系客服");
                }else if (protocolInfo.success){
                    ProtocolDataInfo dataInfo = protocolInfo.data;
                    // Stored so that afterTextChanged can multiply it by the typed count.
                    unit = dataInfo.unit;
                    String priceText = "x　"+dataInfo.unit +"元/辆　=　";
                    String totalText = "0";
                    String yuanText = "元";
                    SpannableStringBuilder style = new SpannableStringBuilder(priceText+totalText+yuanText);
                    // Three ranges are styled, with sizes in pixels. The price text runs from 0 to
                    // priceText.length at 60 and the unit character follows the total at 60. The
                    // total between them is 80 and bold. For a 10-character priceText, "0" covers
                    // index 10 to 11 and "元" covers 11 to 12.
                    style.setSpan(new AbsoluteSizeSpan(60),0,priceText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    style.setSpan(new AbsoluteSizeSpan(60),priceText.length()+totalText.length(),priceText.length()+totalText.length()+yuanText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    style.setSpan(new AbsoluteSizeSpan(80),priceText.length(),priceText.length()+totalText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    style.setSpan(new StyleSpan(Typeface.BOLD),priceText.length(),priceText.length()+totalText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    invest_cipher.setText(style);

                    // Confirming only dismisses the dialog, but closing it finishes the whole
                    // screen, so the user can stay only by accepting the agreement.
                    final MaterialDialog dialog = new MaterialDialog(InvestActivity.this);
                    // 7.0版本以上新方法
                    if (Build.VERSION.SDK_INT >= 24) {
                        dialog.setMessage(Html.fromHtml(dataInfo.content, Html.FROM_HTML_MODE_LEGACY));
                    }else {
                        dialog.setMessage(Html.fromHtml(dataInfo.content));
                    }
                    dialog.setTitle("投资协议")
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("关闭", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InvestActivity.this.finish();
                                } });
                    dialog.show();

                }
            }

            @Override
            public void onFailure(Call<ProtocolInfo> call, Throwable t) {
                // Called on a network error or an exception while reading the response; the price
                // line and unit stay unset.
                ToastUtil.showCustomToast(InvestActivity.this,"获取信息失败");
            }
        });
    }

    private void getOrderInfo(){
        // amount stays null until the first text change, and an empty value becomes 0.
        // Integer.parseInt needs a whole number, so the typed count must be an integer.
        if (amount == null || amount.equals("")){
            amount = "0";
        }
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder().
                baseUrl(Config.URL).
                client(okHttpClient).
                addConverterFactory
                        (GsonConverterFactory.create()).build();
        QueryOrderApiService queryOrderApiService = retrofit.create(QueryOrderApiService.class);
        // The arguments are the token, the bicycle count, the pay flag (22 or 11) and two fixed
        // description strings.
        Call<InvestOrderInfo> orderInfoCall = queryOrderApiService.getInvestOrderInfo(token, Integer.parseInt(amount), checkPayFlag, "共享投资", "共享投资");
        orderInfoCall.enqueue(new Callback<InvestOrderInfo>() {
            @Override
            public void onResponse(Call<InvestOrderInfo> call, Response<InvestOrderInfo> response) {
                final InvestOrderInfo orderInfo = response.body();
                if (orderInfo == null){
                    ToastUtil.showCustomToast(InvestActivity.this,"服务器出错,请联系客服");
                }else if (orderInfo.success){
                    // The flag is read again here, at the time the response arrives, and the
                    // result is given to the matching payment path.
                    if (checkPayFlag == 11){
                        payAli(orderInfo.data);//支付宝
                    }else {
                        weiPay(orderInfo.data);//微信
                    }
                }else {
                    // When the server reports failure, its own message is shown as it is.
                    ToastUtil.showCustomToast(InvestActivity.this, orderInfo.msg);
                }
            }

            @Override
            public void onFailure(Call<InvestOrderInfo> call, Throwable t) {
                ToastUtil.showCustomToast(InvestActivity.this, "获取信息失败");
            }
        });
    }
    private void weiPay(InvestOrderChildInfo data) {
        // Of the server data only sign goes into the request, and packageValue is the fixed value
        // "Sign=WXPay". sendReq hands the request to the WeChat app.
        PayReq req = new PayReq();
        req.sign = data.sign;
        req.packageValue = "Sign=WXPay";
        req.extData = "app data"; // optional
        // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
        api.sendReq(req);

    }

    private void payAli(final InvestOrderChildInfo data){
         // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result map
         // is posted to mHandler instead of touching views here.
         Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(InvestActivity.this);
                Map<String, String> result = alipay.payV2(data.sign, true);
                Message msg = new Message();
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        new Thread(payRunnable).start();

    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper, and handleMessage may show toasts and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            LogUtil.i("xiao", "handleMessage resultStatus------" + resultStatus + "   resultInfo---------" + resultInfo);
            // Status 9000 opens the details screen and 6001 shows a cancel toast. Any other status
            // is only logged.
            if (TextUtils.equals(resultStatus, "9000") ) {
                IntentUtil.startActivity(InvestActivity.this,DetailsActivity.class,null,true);
            } else if (TextUtils.equals(resultStatus, "6001") ) {
                // 用户取消支付
                Toast.makeText(InvestActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
            }
        };
    };


    /**
     * Required by TextWatcher; all the work is done in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Holds the latest raw text of the count field, written by afterTextChanged and read by
     * getOrderInfo.
     */
    private String amount;
    @Override
    public void afterTextChanged( Editable s) {
        Log.d("...", "onSuccess: " + s);
         amount = String.valueOf(s);


        String priceText = "x　"+unit +"元/辆　=　";
        String yuanText = "元";
        String totalText = "";
        // The total is unit times the parsed count as a double. For example, with unit 2.0 and a
        // count of "3" it prints "6.0", and an empty field prints "0".
        if (s.toString()!= null && !s.toString().equals("")) {
            totalText = String.valueOf(unit * Double.valueOf(amount));
        }else {
            totalText = "0";
        }
        // The same three styled ranges as in protocol are rebuilt on every edit, because the
        // length of the total text changes where the ranges fall.
        SpannableStringBuilder style = new SpannableStringBuilder(priceText+totalText+yuanText);
        style.setSpan(new AbsoluteSizeSpan(60),0,priceText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(60),priceText.length()+totalText.length(),priceText.length()+totalText.length()+yuanText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(80),priceText.length(),priceText.length()+totalText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new StyleSpan(Typeface.BOLD),priceText.length(),priceText.length()+totalText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        invest_cipher.setText(style);
    }


}
