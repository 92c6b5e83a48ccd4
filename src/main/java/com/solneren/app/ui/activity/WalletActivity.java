/*
 * Shows the user's wallet balance and deposit state, and routes taps to recharge, deposit payment,
 * deposit refund or real-name verification. initView reads the "free", "money" and "notice"
 * extras, then getPersonInfo fetches the user record with the stored token and fills the screen.
 * The response also sets the shared fields userType, deposit_status and authentication_status, and
 * onClick reads them to choose a path. Screens started with request code 1, or that return result
 * code 1, trigger a silent refetch through getPersonInfoNoShow. A successful refund resets
 * deposit_status and redraws the deposit line locally, without a refetch.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.service.RefundApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.ArithUtils;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertDialog;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//钱包页面
public class WalletActivity extends BaseActivity implements View.OnClickListener{
    private TextView tvMoney;
    /**
     * Copied from data.type on each successful fetch and forwarded to CarRechargeActivity when the
     * user already has a deposit.
     */
    private int userType;
    private LinearLayout llLoading;
    private LinearLayout llContent;
    private TextView tvFailed;
    private ProgressBar pbLoading;
    private TextView tvYjMoney;
    /**
     * Set from the server. 0 sends the deposit row into the payment flow, any other value into the
     * refund flow, and 1 alone gets the refund label. getRefund resets it to 0 after a successful
     * refund.
     */
    private int deposit_status;
    /**
     * Taken from the "money" extra (default -1) and used only as the amount shown in the deposit
     * label.
     */
    private int cashPledge;
    /**
     * Taken from the "free" extra (default -1). A value of 0 replaces the zero-deposit label with
     * the plain text 免押金.
     */
    private int free;
    /**
     * Built once in initView, shown by getRefund and cancelled in both of its callbacks.
     */
    private Dialog progressDialog;
    private String notice;
    /**
     * Starts at 0, so until a fetch succeeds both recharge entries show the real-name prompt.
     */
    private int authentication_status=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this,R.color.white);
        initView();
    }


    private void initView() {
        // The extras are read before getPersonInfo because its callback uses free and cashPledge
        // to build the deposit label.
        free = getIntent().getIntExtra("free",-1);
        cashPledge = getIntent().getIntExtra("money",-1);
        notice = getIntent().getStringExtra("notice");
        Log.d("...", "initView: ..........."+free);
        progressDialog = Commonutil.getDialog(this, "正在退款...");
        tvYjMoney = findViewById( R.id.tv_yjMoney );
        tvFailed = findViewById( R.id.tv_failed );
        tvFailed.setOnClickListener( this );
        pbLoading = findViewById( R.id.pb_loading );
        tvFailed = findViewById( R.id.tv_failed );
        llLoading = findViewById( R.id.ll_loading );
        llContent = findViewById( R.id.ll_content );
        tvMoney = findViewById(R.id.tv_money);
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("钱包");
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setText("明细");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);
        findViewById( R.id.tv_recharge ).setOnClickListener( this );
        findViewById( R.id.ll_rechargeYJ ).setOnClickListener( this );

        // Called last, because showHide and the callback need the views found above.
        getPersonInfo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.tv_recharge:
                // An authentication_status of 0 blocks the top-up and asks for real-name
                // verification first.
                if (authentication_status==0){
                    noticeDialog();
                }else {
                    // With no deposit, a dialog offers either deposit payment or the other
                    // recharge screen. With a deposit, the code goes straight to
                    // CarRechargeActivity with userType and notice. Both paths use request code 1,
                    // so onActivityResult refreshes on return.
                    if (deposit_status==0){
                        rechargeDialog();
                    }else {
                        Bundle bundle=new Bundle();
                        bundle.putInt("userType",userType);
                        bundle.putString("notice",notice);
                        IntentUtil.startActivityForResult(this, CarRechargeActivity.class, bundle,true,1);
                    }
                }

                break;
            case R.id.tv_right:
                IntentUtil.startActivity(this, ListDetailActivity.class,null,true);
                break;
            case R.id.tv_failed:
                getPersonInfo();
                break;
            case R.id.ll_rechargeYJ:
                if (authentication_status==0){
                    noticeDialog();
                }else {
                    if (deposit_status!=0){
                        // This checks the shown text, not the status. When deposit_status is
                        // nonzero but not 1 and free is 0, the fetch wrote 免押金, so no refund
                        // dialog opens.
                        if(!"免押金".contentEquals(tvYjMoney.getText())){
                            returnYj();
                        }

                    }else {
                        // Request code 1 makes onActivityResult refetch once the deposit screen
                        // closes.
                        IntentUtil.startActivityForResult(this, RechargeActivity.class, null,true,1);
                    }
                }
                break;
        }
    }
    //充值
    private void rechargeDialog() {
        // The ok listener opens RechargeActivity and the cancel listener opens
        // CarRechargeActivity. Both use request code 1 to get a refresh on return.
        AlertDialog alertDialog = new AlertDialog(WalletActivity.this,R.style.MyDialog,"提示","去充值","充押金","骑行联联单车必须支付199元押金，押金可退还。");
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                IntentUtil.startActivityForResult(WalletActivity.this, RechargeActivity.class, null,true,1);
            }
        });
        alertDialog.setCancleListener( new CancleClickInter() {
            @Override
            public void cancle() {
                // Only notice goes into this bundle; userType is not included here.
                Bundle bundle=new Bundle();
                bundle.putString("notice",notice);
                IntentUtil.startActivityForResult(WalletActivity.this, CarRechargeActivity.class, bundle,true,1);
            }
        } );
        alertDialog.show();
    }
    //退押金
    private void returnYj() {
        // Only the ok listener does anything, and it starts the refund request. Cancel just closes
        // the dialog.
        AlertDialog alertDialog = new AlertDialog(WalletActivity.this,R.style.MyDialog,"提示","取消","退押金","押金退还后，将不能再骑联联单车" );
        alertDialog.setOkListener( new OkClickInter() {
            @Override
            public void ok() {
                getRefund();
            }
        } );
        alertDialog.setCancleListener( new CancleClickInter() {
            @Override
            public void cancle() {

            }
        } );
        alertDialog.show();
    }
    //实名认证提示
    private void noticeDialog() {
        AlertDialog alertDialog = new AlertDialog(WalletActivity.this,R.style.MyDialog,"提示","取消","确定","请先进行实名认证" );
        alertDialog.setOkListener( new OkClickInter() {
            @Override
            public void ok() {
                // Request code 0 refreshes on return only if the verification screen sets result
                // code 1.
                IntentUtil.startActivityForResult(WalletActivity.this, NameAuthActivity.class, null,true,0);
            }
        } );
        alertDialog.setCancleListener( new CancleClickInter() {
            @Override
            public void cancle() {

            }
        } );
        alertDialog.show();
    }
    /**
     * Uses the same right-slide exit animation as the hardware back key in onKeyDown.
     */
    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return false;
    }

    /**
     * Builds a Retrofit client per call on the okHttpClient field, which is not declared here and
     * so comes from BaseActivity. It shows the loading state and then ends in one of three
     * outcomes. A null body or a network failure shows the retry state. A success flag fills the
     * content. An unsuccessful reply shows the server message as the retry text.
     */
    private void getPersonInfo() {
        showHide(0);
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder().client( okHttpClient).baseUrl(Config.URL).addConverterFactory(GsonConverterFactory.create()).build();
        QueryPersonApiService apiService = retrofit.create(QueryPersonApiService.class);
        retrofit2.Call<PersonInfo> call = apiService.getUserInfo(token);
        call.enqueue(new retrofit2.Callback<PersonInfo>() {
            @Override
            public void onResponse(retrofit2.Call<PersonInfo> call, Response<PersonInfo> response) {
                PersonInfo personInfo = response.body();
                // A missing body, such as a non-success HTTP status, shows a toast and the retry
                // text.
                if (personInfo == null){
                    showHide(2);
                    ToastUtil.showCustomToast(WalletActivity.this, "服务器出错,请联系客服");
                }else {
                    if (personInfo.success){
                        showHide(1);
                        PersonChildInfo data = personInfo.data;
                        userType = data.type;
                        // The balance goes through ArithUtils.round2 before display.
                        tvMoney.setText(ArithUtils.round2(data.money));
                        deposit_status = data.deposit_status;
                        authentication_status = data.authentication_status;
                        // With cashPledge 199 the label is 押金199元 (6 chars) plus "   押金退款" (7
                        // chars). The orange span covers offsets 6 to 13, which colours only the
                        // refund hint.
                        if (data.deposit_status==1){
                            String totalString = "押金"+cashPledge+"元";
                            String moneyString = "   押金退款";
                            SpannableStringBuilder depositText = new SpannableStringBuilder(totalString+moneyString);
                            // SPAN_EXCLUSIVE_INCLUSIVE would extend the colour to text added at
                            // the end of the span, but nothing is appended later.
                            depositText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA8501")), totalString.length(), totalString.length() + moneyString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            tvYjMoney.setText(depositText);
                        }else {
                            // With a free deposit the label is plain text with no span. The
                            // deposit tap handler matches this exact text.
                            if (free==0){
                                tvYjMoney.setText("免押金");
                            }else {
                                String totalString = "押金0元";
                                String moneyString = "   充押金";
                                SpannableStringBuilder depositText = new SpannableStringBuilder(totalString+moneyString);
                                // "押金0元" plus "   充押金" is 10 characters, and the span covers
                                // offsets 4 to 10, the "   充押金" part.
                                depositText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA8501")), totalString.length(), totalString.length() + moneyString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                tvYjMoney.setText(depositText);
                            }

                        }
                    }else {
                        showHide(2);
                        // tvFailed serves as both the error message and the retry button, since
                        // its click calls getPersonInfo again.
                        tvFailed.setText( personInfo.msg+" 请点击重试..." );
                        ToastUtil.showCustomToast(WalletActivity.this, personInfo.msg);
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<PersonInfo> call, Throwable t) {
                // A network failure shows no toast. The retry view keeps whatever text tvFailed
                // already held.
                showHide(2);

            }
        });
    }
    /**
     * Sends the same request as getPersonInfo but never shows the loading state. On success or a
     * null body the current views stay visible. It rewrites the deposit label only when
     * deposit_status is 1, so in other cases the label keeps its earlier text, such as the one set
     * after a refund. A network failure still switches to the retry state.
     */
    private void getPersonInfoNoShow() {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder().client( okHttpClient).baseUrl(Config.URL).addConverterFactory(GsonConverterFactory.create()).build();
        QueryPersonApiService apiService = retrofit.create(QueryPersonApiService.class);
        retrofit2.Call<PersonInfo> call = apiService.getUserInfo(token);
        call.enqueue(new retrofit2.Callback<PersonInfo>() {
            @Override
            public void onResponse(retrofit2.Call<PersonInfo> call, Response<PersonInfo> response) {
                PersonInfo personInfo = response.body();
                if (personInfo == null){
                    ToastUtil.showCustomToast(WalletActivity.this, "服务器出错,请联系客服");
                }else {
                    if (personInfo.success){
                        PersonChildInfo data = personInfo.data;
                        userType = data.type;
                        tvMoney.setText(ArithUtils.round2(data.money));
                        deposit_status = data.deposit_status;
                        authentication_status = data.authentication_status;
                        if (data.deposit_status==1){
                            String totalString = "押金"+cashPledge+"元";
                            String moneyString = "   押金退款";
                            SpannableStringBuilder depositText = new SpannableStringBuilder(totalString+moneyString);
                            depositText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA8501")), totalString.length(), totalString.length() + moneyString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            tvYjMoney.setText(depositText);
                        }

                    }else {
                        // The message goes into tvFailed, but no showHide call makes it visible
                        // here.
                        tvFailed.setText( personInfo.msg+" 请点击重试..." );
                        ToastUtil.showCustomToast(WalletActivity.this, personInfo.msg);
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<PersonInfo> call, Throwable t) {
                showHide(2);
            }
        });
    }
    /**
     * Shows the progress dialog, sends the refund request with the stored token, and dismisses the
     * dialog before it handles either callback.
     */
    private void getRefund() {
        Commonutil.startDialog(WalletActivity.this, progressDialog);
        String token = SharedUtil.getString(WalletActivity.this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(Config.URL).addConverterFactory(GsonConverterFactory.create()).build();
        RefundApiService apiService = retrofit.create(RefundApiService.class);
        retrofit2.Call<BikeInfo> call = apiService.getRefund(token);
        call.enqueue(new retrofit2.Callback<BikeInfo>() {
            @Override
            public void onResponse(retrofit2.Call<BikeInfo> call, Response<BikeInfo> response) {
                progressDialog.cancel();
                BikeInfo bikeInfo = response.body();
                if (bikeInfo == null){
                    ToastUtil.showCustomToast(WalletActivity.this, "服务器出错,请联系客服");
                }else {
                    if (bikeInfo.success){
                        // The local reset lets the next deposit tap go straight to
                        // RechargeActivity without a refetch. The balance text is not refreshed
                        // here.
                        deposit_status = 0;
                        Log.d("...", "onResponse: ...................");
                        // Rebuilds the same label as the non-deposit branch of getPersonInfo, 免押金
                        // or 押金0元 with an orange 充押金 hint, so both paths show the same text.
                        if (free==0){
                            tvYjMoney.setText("免押金");
                        }else {
                            String totalString = "押金0元";
                            String moneyString = "   充押金";
                            SpannableStringBuilder depositText = new SpannableStringBuilder(totalString+moneyString);
                            depositText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA8501")), totalString.length(), totalString.length() + moneyString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            tvYjMoney.setText(depositText);
                        }
                    }else {
                        ToastUtil.showCustomToast(WalletActivity.this, bikeInfo.msg);
                    }

                }
            }
            @Override
            public void onFailure(retrofit2.Call<BikeInfo> call, Throwable t) {
                progressDialog.cancel();
                ToastUtil.showCustomToast(WalletActivity.this, "退款失败");
            }
        });
    }
    /**
     * Flag 0 shows the spinner, 1 shows the content and 2 shows the retry text. Flag 1 leaves
     * tvFailed and pbLoading as they are, and any other value changes nothing.
     */
    private void showHide(int flag) {
        if (flag==0){
            llLoading.setVisibility( View.VISIBLE );
            llContent.setVisibility(View.GONE);
            tvFailed.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        }else if (flag==1){
            llLoading.setVisibility( View.GONE );
            llContent.setVisibility(View.VISIBLE);
        }else if (flag==2){
            llLoading.setVisibility( View.VISIBLE );
            tvFailed.setVisibility(View.VISIBLE);
            llContent.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result-code check and the request-code check are separate. When both are 1, two
        // refresh requests go out.
        if (resultCode == 1){//充值成功
            getPersonInfoNoShow();
        }
        if (requestCode == 1){//充值成功
            getPersonInfoNoShow();
        }
    }
}
