/*
 * Edits the user's nickname: the field is prefilled from the intent extra "name", and the "完成"
 * button in the title bar submits it. onClick rejects a blank entry, then updateNick shows a
 * progress dialog and enqueues UpdateInfoApiService.updageInfo with the stored token, the nickname
 * and an empty string. A success flag sets result code 10 and closes the page; a false flag shows
 * the server message; a transport failure or empty body shows "修改失败". The back icon and back key
 * close without saving.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.service.UpdateInfoApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 修改昵称页面
 */
public class NickActivity extends BaseActivity implements View.OnClickListener {

    private EditText etNick;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nick);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView)(findViewById(R.id.tv_title))).setText("昵称");
        // The shared title bar's right-hand text view is turned into a visible green "完成" button
        // that triggers the save.
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setText("完成");
        tvRight.setOnClickListener(this);
        tvRight.setTextColor(getResources().getColor(R.color.green));
        tvRight.setVisibility(View.VISIBLE);

        etNick = findViewById(R.id.et_content);

        // Extras are null when the page is started without a bundle; the field then stays as the
        // layout defines it.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            etNick.setText(bundle.getString("name"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.tv_right:
                // Trimmed before checking, so a nickname of only spaces counts as empty and the
                // return stops any request.
                String nick = etNick.getText().toString().trim();
                if (TextUtils.isEmpty(nick)) {
                    ToastUtil.showCustomToast(this, "昵称不能为空");
                    return;
                }
                // The trimmed value is what gets saved, so "  Tom " is sent as "Tom".
                updateNick(nick);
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
        // Returns false for every key; the back key has already closed the page through
        // cancleActivity.
        return false;
    }

    /**
     * 修改昵称
     */
    private void updateNick(final String nick) {
        // The token saved under Constant.TOKEN is read first and sent as the first argument of
        // updageInfo.
        String token  = SharedUtil.getString(this,Constant.TOKEN);
        startProgressDialog("正在修改...");
        Commonutil.startDialog(NickActivity.this,progressDialog);

        // A fresh Retrofit instance is built per save on BaseActivity's okHttpClient, with Gson
        // turning the reply into PersonInfo.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())//设置数据解析器
                .build();
        UpdateInfoApiService service = retrofit.create(UpdateInfoApiService.class);
        // The third argument is always an empty string from this page; only the nickname varies.
        Call<PersonInfo> call = service.updageInfo(token,nick,"");
        call.enqueue(new Callback<PersonInfo>() {
            @Override
            public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                PersonInfo body = response.body();
                // The dialog is stopped before the body is checked, so it closes whatever the
                // reply holds.
                stopProgressDialog();
                if (body == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                    return;
                }
                 if (body.success) {
                     // Result code 10 is set before closing so the caller's onActivityResult
                     // receives it; the new nickname is not returned in a result intent.
                     setResult(10);
                     cancleActivity();
                 } else {
                     ToastUtil.showCustomToast(NickActivity.this,body.msg);
                 }
            }

            @Override
            public void onFailure(Call<PersonInfo> call, Throwable t) {
                stopProgressDialog();
                // Covers both network errors and the empty-body case routed here with t set to
                // null.
                ToastUtil.showCustomToast(NickActivity.this,"修改失败");
            }
        });
    }


}
