/*
 * Lets the user pick WeChat Pay or Alipay, asks the server for a deposit order, then passes the
 * returned payment fields to the chosen SDK. checkPayFlag is the shared state: check() sets it
 * from the tapped row, getOrderInfo() sends it with the order request, and the response callback
 * reads it again to choose weiPay or payAli. Alipay runs on a worker thread and reports back
 * through mHandler, which opens PayResultActivity on success or failure and finishes this screen.
 * WeChat is only launched through the registered IWXAPI, and its result is not read here.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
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
 * 充值
 */

public class RechargeActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Starts at 2 to match the default WeChat row; it is sent to the server with the order and
     * later selects the SDK, so a change between request and response changes which SDK gets the
     * order.
     */
    private int checkPayFlag=2;//1支付宝支付,2微信支付
    /**
     * Created and registered with Config.WEI_APPID in onCreate, which must happen before weiPay
     * can call sendReq.
     */
    private IWXAPI api;

    private ImageView ivWeiPay;
    private ImageView ivAlipay;
    /**
     * Shown when the order request starts and cancelled in both Retrofit callbacks, so every
     * request path has to reach one of them.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        // Registration happens before initView wires the click listeners, so the client exists
        // before any tap can reach weiPay.
        api = WXAPIFactory.createWXAPI(this, Config.WEI_APPID);
        api.registerApp(Config.WEI_APPID);
        initView();
    }


    private void initView() {
        progressDialog=Commonutil.getDialog(this,"获取订单信息");
        ImageView ivBack=findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle=findViewById(R.id.tv_title);
        tvTitle.setText("押金充值");
        findViewById(R.id.rl_weiPay).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        findViewById(R.id.rl_alipay).setOnClickListener(this);
        ivWeiPay =findViewById(R.id.iv_weiPay);
        ivAlipay=findViewById(R.id.iv_alipay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_weiPay:
                check(0);
                break;
            case R.id.rl_alipay:
                check(1);
                break;
            case R.id.tv_recharge:
                getOrderInfo();
                break;
            case R.id.iv_back:
                cancleActivity();
                break;
        }
    }

    /**
     * Copies the server's prepay fields into a PayReq one to one; only packageValue and extData
     * are fixed strings, and sendReq hands the request to the WeChat app.
     */
    private void weiPay(OrderChildInfo data){
        PayReq request = new PayReq();
        request.appId = data.appid;
        request.partnerId =data.partnerid;
        request.prepayId= data.prepayid;
        request.nonceStr= data.noncestr;
        request.sign=data.sign;
        request.timeStamp=data.timestamp;
        request.packageValue = "Sign=WXPay";
        request.extData = "app data";
        api.sendReq(request);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result map goes
     * back in a Message because UI work must happen on the main thread; info.sign carries the
     * whole order string given to the SDK.
     */
    private void payAli(final OrderChildInfo info) {
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String,String> result=alipay.payV2(info.sign,true);//最终参数，调用pay方法得到的字符串
                Message msg=new Message();
                msg.obj=result;
                mHandler.sendMessage(msg);
            }
        };
        new Thread(authRunnable).start();
    }

    /**
     * Built with the no-argument constructor during field setup on the main thread, so
     * handleMessage runs on the main looper and may touch views.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            // 支付宝返回此次支付结果及加签
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            LogUtil.i("xiao", "handleMessage resultStatus------" + resultStatus + "   resultInfo---------" + resultInfo);
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // PAY_SUCCESS
                goResult(0);
                // The result screen is opened before finishing so it replaces this one; the cancel
                // branch only toasts and keeps the screen open for another try.
                finish();
            } else if (TextUtils.equals(resultStatus, "6001")) {
                // PAY_CANCLE  CANCELED
                Toast.makeText(RechargeActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
            } else {
                // PAY_FAILUER
                goResult(1);
                finish();
            }
        }
    };

    /**
     * resultFlag is 0 for success and 1 for any other non-cancel status, matching the two calls in
     * mHandler.
     */
    private void goResult(int resultFlag){
        Bundle bundle=new Bundle();
        bundle.putInt("resultFlag",resultFlag);
        IntentUtil.startActivity(this,PayResultActivity.class,bundle,true);
    }


    /**
     * id 0 maps to flag 2 (WeChat) and id 1 to flag 1 (Alipay); any other id changes nothing. The
     * two icons are swapped together so exactly one row shows as checked.
     */
    private void check(int id){
        if(id==0){
            //微信
            checkPayFlag=2;
            ivWeiPay.setImageResource(R.mipmap.pay_checked);
            ivAlipay.setImageResource(R.mipmap.pay_unchecked);
        }else if(id==1){
            //支付宝
            checkPayFlag=1;
            ivWeiPay.setImageResource(R.mipmap.pay_unchecked);
            ivAlipay.setImageResource(R.mipmap.pay_checked);
        }
    }

    /**
     * Shared by the back icon and the hardware back key so both leave with the same slide-out
     * animation.
     */
    private void cancleActivity(){
        finish();
        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        return false;
    }


    /**
     * Builds a new Retrofit client on each tap from the inherited okHttpClient and Config.URL,
     * then sends the stored token, two fixed title strings, the fixed number 99.0, checkPayFlag
     * and a fixed 2; Retrofit delivers the callbacks on the main thread.
     */
    private void getOrderInfo(){
        Commonutil.startDialog(this,progressDialog);
        String token= SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit=new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(Config.URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        QueryOrderApiService apiService=retrofit.create(QueryOrderApiService.class);
        Call<OrderInfo> call=apiService.getOrderInfo(token,"押金充值","押金充值",99.0,checkPayFlag,2);
        call.enqueue(new Callback<OrderInfo>() {
            @Override
            public void onResponse(Call<OrderInfo> call, Response<OrderInfo> response) {
                progressDialog.cancel();
                OrderInfo orderInfo=response.body();
                if(orderInfo==null){
                    // An error status has no body: handled as a failed request.
                    onFailure(call,null);
                    return;
                }
                // The data is passed to an SDK only when success is true; otherwise the server's
                // msg is shown and no payment starts.
                if(orderInfo.success){
                    if(checkPayFlag==1){
                        //支付宝
                        payAli(orderInfo.data);
                    }else if(checkPayFlag==2){
                        //微信
                        weiPay(orderInfo.data);
                    }
                }else{
                    ToastUtil.showCustomToast(RechargeActivity.this,orderInfo.msg);
                }
            }

            @Override
            public void onFailure(Call<OrderInfo> call, Throwable t) {
                progressDialog.cancel();
                ToastUtil.showCustomToast(RechargeActivity.this,"获取信息失败");
            }
        });
    }

}
