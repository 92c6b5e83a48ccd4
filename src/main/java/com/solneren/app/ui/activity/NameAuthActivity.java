/*
 * Submits a real-name check: the user's name and ID number go, with the stored login token, to
 * AuthApiService, and the reply decides whether the page closes. auth rejects empty fields with a
 * toast, else opens a progress dialog, builds a Retrofit client on the inherited okHttpClient and
 * enqueues the call. On a success flag it shows the server message, sets result code 1 and closes;
 * a false flag shows the message and keeps the page open. A transport failure or empty body shows
 * a generic failure toast. The other-auth entry closes this page and opens OtherAuthActivity
 * instead.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.service.AuthApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 实名认证
 */
public class NameAuthActivity extends BaseActivity implements View.OnClickListener {

    private EditText etName;
    private EditText etIdNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_auth);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        etName = findViewById(R.id.et_name);
        etIdNumber = findViewById(R.id.et_idNumber);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView)(findViewById(R.id.tv_title))).setText("实名认证");
        findViewById(R.id.tv_completeAuth).setOnClickListener(this);
        findViewById(R.id.ll_otherAuth).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.tv_completeAuth:
                auth();
                break;
            case R.id.ll_otherAuth:
                // Finishing before starting OtherAuthActivity removes this page from the back
                // stack, so going back from there does not return here.
                finish();
                IntentUtil.startActivity(NameAuthActivity.this, OtherAuthActivity.class, null, true);
                break;
            default:
                break;
        }
    }

    /**
     * 认证
     */
    private void auth() {
        // Both values are trimmed, so input of only spaces, for example "  ", becomes "" and is
        // rejected as empty.
        String name = etName.getText().toString().trim();
        String idNumber = etIdNumber.getText().toString().trim();
        // The name is checked first; with both fields empty only the name toast appears and no
        // request is made.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showCustomToast(this, "姓名不能为空");
        } else if (TextUtils.isEmpty(idNumber)) {
            ToastUtil.showCustomToast(this, "身份证号码不能为空");
        } else {

            // The dialog is opened before the request, and each callback path calls
            // stopProgressDialog to close it.
            startProgressDialog("正在认证...");
            Commonutil.startDialog(NameAuthActivity.this, progressDialog);
            // The token saved under Constant.TOKEN is sent as the first argument of getAuthInfo,
            // ahead of name and ID number.
            String token  = SharedUtil.getString(this,Constant.TOKEN);
            // A new Retrofit instance is built per attempt, reusing okHttpClient from BaseActivity
            // and decoding the reply with Gson into BikeInfo.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Config.URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())//设置数据解析器
                    .build();
            AuthApiService service = retrofit.create(AuthApiService.class);
            Call<BikeInfo> call = service.getAuthInfo(token,name,idNumber);
            // enqueue returns at once; Retrofit on Android delivers these callbacks on the main
            // thread, so the toasts and finishing below touch the UI directly.
            call.enqueue(new Callback<BikeInfo>() {
                @Override
                public void onResponse(Call<BikeInfo> call, Response<BikeInfo> response) {
                    stopProgressDialog();
                    BikeInfo bikeInfo = response.body();
                    if (bikeInfo == null) {
                        // An error status has no body: handled as a failed request.
                        onFailure(call, null);
                        return;
                    }
                    // Both branches show the server's msg; only a true success flag sets the
                    // result and closes the page.
                    if (bikeInfo.success) {
                        ToastUtil.showCustomToast(NameAuthActivity.this,bikeInfo.msg);
                        // Set before closing so the caller's onActivityResult receives code 1; no
                        // result intent carries the entered data.
                        setResult(1);
                        cancleActivity();
                    } else {
                        ToastUtil.showCustomToast(NameAuthActivity.this,bikeInfo.msg);
                    }
                }

                @Override
                public void onFailure(Call<BikeInfo> call, Throwable t) {
                    stopProgressDialog();
                    // Also reached from onResponse with t set to null; t is never read, so the
                    // same message covers both cases.
                    ToastUtil.showCustomToast(NameAuthActivity.this,"获取信息失败");
                }
            });

        }
    }

    /**
     * 关闭页面
     */
    private void cancleActivity(){
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Key presses close the page the same way the back icon does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        return false;
    }
}
