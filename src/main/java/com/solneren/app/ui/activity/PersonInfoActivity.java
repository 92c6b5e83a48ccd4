/*
 * Shows the user's profile, first from values stored in SharedUtil and then from the server.
 * onCreate builds the views from the stored nickname and phone, then getPersonInfo calls
 * QueryPersonApiService with the stored token. A successful answer refreshes the views and writes
 * phone and nickname back to SharedUtil, so the next visit starts with them. Returning from the
 * nickname or phone screen runs the same fetch again.
 */
package com.solneren.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solneren.app.R;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.StrUtil;
import com.solneren.app.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 个人信息
 * Head image, nickname and starred phone. The nickname row opens NickActivity (result 10 reloads
 * the profile), the phone row opens ReplaceActivity.
 */
public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in initView, which must run before getPersonInfo because the response callback writes
     * into these views.
     */
    private ImageView ivHead;
    private TextView tvNick, tvPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
        getPersonInfo();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("个人信息");
        ivHead = findViewById(R.id.iv_head);
        tvNick = findViewById(R.id.tv_nick);
        tvPhone = findViewById(R.id.tv_phone);
        findViewById(R.id.rl_nick).setOnClickListener(this);
        findViewById(R.id.rl_phone).setOnClickListener(this);
        // The values stored by the personal centre show until the server answers.
        tvNick.setText(SharedUtil.getString(this, Constant.NICK_NAME));
        // replaceStar masks the phone between positions 3 and 7. An empty stored phone leaves the
        // row blank until the server answers.
        String phone = SharedUtil.getString(this, Constant.PHONE);
        if (!TextUtils.isEmpty(phone)) {
            tvPhone.setText(StrUtil.replaceStar(phone, 3, 7));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.rl_nick:
                Bundle bundle = new Bundle();
                // Passes the nickname as currently shown, under the key "name".
                bundle.putString("name", tvNick.getText().toString());
                // Request code 0 is not checked on return; onActivityResult reacts to this screen
                // through result code 10.
                IntentUtil.startActivityForResult(this, NickActivity.class, bundle, true, 0);
                break;
            case R.id.rl_phone:
                IntentUtil.startActivityForResult(this, ReplaceActivity.class, null, true, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10: the nickname was saved. Request 1: back from the phone change, which sets no result.
        if (resultCode == 10 || requestCode == 1) {
            getPersonInfo();
        }
    }

    /**
     * 获取个人信息
     */
    private void getPersonInfo() {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        // The dialog is stopped in both callbacks, so each request ends with it closed.
        startProgressDialog("获取个人信息");
        Commonutil.startDialog(this, progressDialog);
        // A new Retrofit is built on every call, over the base class's okHttpClient, with Gson
        // turning the JSON into PersonInfo.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();
        QueryPersonApiService apiService = retrofit.create(QueryPersonApiService.class);
        Call<PersonInfo> call = apiService.getUserInfo(token);
        call.enqueue(new Callback<PersonInfo>() {
            @Override
            public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                stopProgressDialog();
                PersonInfo body = response.body();
                // Retrofit gives a null body for a non-2xx status, which is shown as a server
                // error.
                if (body == null) {
                    ToastUtil.showCustomToast(PersonInfoActivity.this, "服务器出错");
                } else if (body.success) {
                    PersonChildInfo data = body.data;
                    tvNick.setText(data.nick_name);
                    tvPhone.setText(StrUtil.replaceStar(data.phone, 3, 7));
                    if (TextUtils.isEmpty(data.head_image)) {
                        ivHead.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        // Both caches are skipped so that a head image replaced at the same URL
                        // shows its new version.
                        Glide.with(PersonInfoActivity.this).load(data.head_image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivHead);
                    }
                    // Stored so that initView shows these values the next time the screen opens,
                    // before the server answers.
                    SharedUtil.putString(PersonInfoActivity.this, Constant.PHONE, data.phone);
                    SharedUtil.putString(PersonInfoActivity.this, Constant.NICK_NAME, data.nick_name);
                } else {
                    // When success is false, the server's reason in msg is shown as is.
                    ToastUtil.showCustomToast(PersonInfoActivity.this, body.msg);
                }
            }

            @Override
            public void onFailure(Call<PersonInfo> call, Throwable t) {
                stopProgressDialog();
                ToastUtil.showCustomToast(PersonInfoActivity.this, "获取信息失败");
            }
        });
    }

    /**
     * 关闭页面
     */
    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        // Returns false for every key; back has already closed the screen through cancleActivity.
        return false;
    }
}
