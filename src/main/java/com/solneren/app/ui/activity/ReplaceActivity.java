/*
 * Screen for moving the account to a new phone number, guarded by the user's ID number and two
 * verification steps. On open it shows a dialog explaining the change, and the user then fills in
 * ID, new phone and SMS code. The send button checks the ID against Constant.CARD_ID and asks the
 * server whether the phone is taken. A free number opens a captcha dialog whose image sendCode
 * fetches, and the dialog's OK button sends the SMS code with the typed captcha. A successful send
 * starts a 30-second countdown on the handler, and the confirm button submits ID, phone and code
 * through changePhone.
 */
package com.solneren.app.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.app.R;
import com.solneren.app.bean.ExistsInfo;
import com.solneren.app.bean.SmsInfo;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.SendSmsApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertImgCodeDialog;

import me.drakeet.materialdialog.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ReplaceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bcode is the send-code button and confirm submits the change; restore and change switch both
     * between a clickable green look and a non-clickable gray one.
     */
    private Button confirm, Bcode;
    private EditText phone, code;          //电话，验证码
    private EditText cardId;
    /**
     * Built once in initView and reused for every captcha round; showDialog checks whether it is
     * already showing before configuring and opening it.
     */
    private AlertImgCodeDialog alertDialog;
    //图形验证码
    private ImageView imageView;
    /**
     * imageView shows the fetched captcha image and imgCode holds what the user typed for it,
     * which closeDialog reads.
     */
    private EditText imgCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because its findViewById calls look up views in
        // this layout.
        setContentView(R.layout.activity_replace);

        //设置沉浸式样式
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);

        initView();
    }

    private void initView() {
        //根据提示跳转不同的页面
        final MaterialDialog materialDialog = new MaterialDialog(this);
        // Shown over the form as soon as the screen opens, with the phone stored under
        // Constant.PHONE in the title: the positive button leaves the screen with nothing changed,
        // the negative button only dismisses the dialog so the form can be used.
        materialDialog
                .setTitle("您的手机号:" + SharedUtil.getString(this, Constant.PHONE))
                .setMessage("1.原手机号退押金\n" +
                        "2.更换手机号,登录重新交押金\n" +
                        "3.信用认证、身份认证、余额等账户信息不变")
                .setPositiveButton("不更换", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .setNegativeButton("确定更换", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //更换手机号跳转
                        materialDialog.dismiss();
                    }
                });
        materialDialog.show();

        //绑定布局
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        ivBack.setImageResource(R.mipmap.back);

        //设置标题的文字
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("更换手机号");

        // The name comes from the static Constant.REAL_NAME, while the phone in the dialog title
        // comes from SharedUtil.
        TextView name = findViewById(R.id.name);
        name.setText("姓名:" + Constant.REAL_NAME);

        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        Bcode = findViewById(R.id.code);
        Bcode.setOnClickListener(this);

        cardId = findViewById(R.id.input_cardId);
        phone = findViewById(R.id.input_phone);
        code = findViewById(R.id.input_code);
        // The watchers drive the button states: an 11-character phone re-enables the send button,
        // and the code length enables or disables confirm.
        phone.addTextChangedListener(new PhoneChangedListener());
        code.addTextChangedListener(new CodeChangedListener());

        alertDialog = new AlertImgCodeDialog(this, R.style.MyDialog, "提示", "确定");

        // The captcha image view and input belong to the dialog's own layout, so they are looked
        // up through alertDialog and not through the activity.
        imageView = (ImageView) alertDialog.findImageView(R.id.imgCode_content);
        imageView.setOnClickListener(this);
        imgCode = alertDialog.findViewById(R.id.imgCode_input);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code:
                // Both inputs are trimmed before the check, so surrounding spaces do not block it;
                // the phone only has to be non-empty here, and its length is not checked.
                if (!(phone.getText().toString().trim().equals(""))
                        && cardId.getText().toString().trim().equals(Constant.CARD_ID)) {
                    // The stored token and the trimmed phone go to Exists, which opens the captcha
                    // dialog only for a number the server reports as free.
                    Exists(SharedUtil.getString(this, Constant.TOKEN), phone.getText().toString().trim());
                } else {
                    //弹出Toast提醒
                    Toast.makeText(this, "电话号码或身份证存在错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.confirm:
                //判断身份证填写是否正确
                Log.d("...", "onClick: " + Constant.CARD_ID);
                // Here the ID text is compared as typed, without trimming, and the phone and code
                // are sent without further local checks.
                if (cardId.getText().toString().equals(Constant.CARD_ID)) {
                    //执行手机号更换的请求
                    changePhone(SharedUtil.getString(this, Constant.TOKEN), phone.getText().toString().trim(),
                            code.getText().toString().trim());
                } else {
                    //弹出Toast错误消息
                    Toast.makeText(this, "请检查身份证或验证码是否正确", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_back:
                //关闭页面
                finish();
                break;
            // Tapping the captcha image fetches a fresh one for the current phone text; because
            // the dialog is already showing, showDialog then only re-runs sendCode.
            case R.id.imgCode_content:
                showDialog(phone.getText().toString().trim(), "1", "");
                break;
            default:
                break;
        }
    }

    /**
     * Both callers in this file pass type "1", so this always enqueues a captcha image request,
     * sending the empty inputCode along with it.
     */
    private void showDialog(String phone, String type, String inputCode) {
        //弹出图形验证码
        if (alertDialog.isShowing()) {
            //请求网络
            sendCode(phone, type, inputCode);
        } else {
            // The image request is enqueued before the dialog is shown, so the image view fills in
            // whenever the reply arrives.
            sendCode(phone, type, inputCode);
            // Not cancelable, so back presses and outside taps do not close it; the OK listener is
            // set again on each opening and leads to closeDialog.
            alertDialog.setCancelable(false);
            alertDialog.setOkListener(new OkClickInter() {
                @Override
                public void ok() {
                    closeDialog();
                }
            });
            alertDialog.show();

        }
    }

    /**
     * Submits the new phone and SMS code; success closes the screen. Like the other requests, it
     * builds its own client, whose interceptor logs nothing.
     */
    private void changePhone(String token, String newPhone, String validate_code) {
        //使用Retrofit进行网络请求
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // add log formatter
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        SendSmsApiService apiService = retrofit.create(SendSmsApiService.class);
        // updatePhone sends the stored token together with the new phone and the SMS code.
        retrofit2.Call<SmsInfo> call = apiService.updatePhone(token, newPhone, validate_code);
        // Retrofit delivers these callbacks on the Android main thread, which is why the toasts
        // and finish can be called directly.
        call.enqueue(new retrofit2.Callback<SmsInfo>() {
            @Override
            public void onResponse(retrofit2.Call<SmsInfo> call, Response<SmsInfo> response) {
                //记载返回的json
                SmsInfo body = response.body();
                if (body == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                    return;
                }
                // A body with success false shows a generic failure text; body.msg is not shown
                // here, unlike in sendCode.
                if (body.success) {
                    //弹出修改成功
                    Toast.makeText(ReplaceActivity.this, "手机号修改成功", Toast.LENGTH_SHORT).show();
                    //并关闭页面
                    finish();
                } else {
                    //弹出错误消息
                    Toast.makeText(ReplaceActivity.this, "手机号修改失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                //提示连接服务器失败
                ToastUtil.showCustomToast(ReplaceActivity.this, "连接服务器失败！");
            }
        });
    }

    /**
     * Asks the server, with the stored token, whether the phone is already registered.
     */
    private void Exists(String token, final String phone) {
        //使用Retrofit进行网络请求
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // add log formatter
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        SendSmsApiService apiService = retrofit.create(SendSmsApiService.class);
        retrofit2.Call<ExistsInfo> call = apiService.getExists(token, phone);
        call.enqueue(new retrofit2.Callback<ExistsInfo>() {
            @Override
            public void onResponse(retrofit2.Call<ExistsInfo> call, Response<ExistsInfo> response) {
                //记载返回的json
                ExistsInfo body = response.body();
                if (body == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                    return;
                }
                // Three outcomes: success with exists false opens the captcha; exists true shows
                // that the number is taken, even if success is false; success false with exists
                // false falls to the connection-error toast.
                if (body.isSuccess() && body.isExists() == false) {
                    //提示正在获取图形验证码
                    startProgressDialog("获取图形验证码");
                    Commonutil.startDialog(ReplaceActivity.this, progressDialog);
                    // showDialog enqueues the captcha image request and opens the dialog if it is
                    // not yet showing.
                    showDialog(phone, "1", "");
                    stopProgressDialog();
                } else if (body.isExists() == true) {
                    //已存在此手机
                    Toast.makeText(ReplaceActivity.this, "手机号已存在", Toast.LENGTH_SHORT).show();
                } else {
                    //提示网络异常
                    Toast.makeText(ReplaceActivity.this, "连接服务器失败！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                //提示连接服务器失败
                ToastUtil.showCustomToast(ReplaceActivity.this, "连接服务器失败！");
            }
        });
    }

    /**
     * Type "1" fetches the captcha image for the phone; any other value, here "0" from
     * closeDialog, sends the SMS code with the stored token and the typed captcha.
     */
    private void sendCode(String phone, String type, String input_imgCode) {
        //使用Retrofit进行网络请求
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // add log formatter
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        SendSmsApiService apiService = retrofit.create(SendSmsApiService.class);
        //判断网络请求
        if ("1".equals(type.trim())) {
            //获取图形验证码
            retrofit2.Call<ResponseBody> call = apiService.getImageCode(phone, type, input_imgCode);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a successful status is decoded; the body stream is read into a Bitmap
                    // and then closed.
                    if (response.isSuccess()) {
                        //将获取到的网络图片进行处理
                        Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                        response.body().close();
                        if (bmp == null) {
                            // Data that is no image is handled as a failed request.
                            onFailure(call, null);
                            return;
                        }
                        // Scaled to a fixed 200x120 px without filtering, whatever the source
                        // size.
                        //设置图形
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, 200, 120, false));
                    } else {
                        ToastUtil.showCustomToast(ReplaceActivity.this, "网络异常,图形验证码获取失败！");
                    }
                }

                @Override
                public void onFailure(retrofit2.Call call, Throwable t) {
                    ToastUtil.showCustomToast(ReplaceActivity.this, "图形验证码获取失败！");
                }
            });
        } else {
            //携带token和图形验证码发送短信验证码
            retrofit2.Call<SmsInfo> call = apiService.sendNewPhoneCode(SharedUtil.getString(ReplaceActivity.this, Constant.TOKEN), phone, type, input_imgCode);
            call.enqueue(new retrofit2.Callback<SmsInfo>() {
                @Override
                public void onResponse(retrofit2.Call<SmsInfo> call, Response<SmsInfo> response) {
                    SmsInfo body = response.body();
                    if (body == null) {
                        // An error status has no body: handled as a failed request.
                        onFailure(call, null);
                        return;
                    }
                    // Success starts the resend countdown; a refusal shows the server's own
                    // message.
                    if (body.success) {
                        //开始重新发送倒计时
                        sendErCode();
                    } else {
                        ToastUtil.showCustomToast(ReplaceActivity.this, body.msg);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<SmsInfo> call, Throwable t) {
                    ToastUtil.showCustomToast(ReplaceActivity.this, "发送失败");
                }
            });
        }
    }

    /**
     * Runs the resend countdown, one what-0 message per second. Created without a Looper argument,
     * it is bound to the thread that constructs the activity. Trace from sendtime 30: the first
     * message shows 30 and leaves 29, and so on down to showing 1 and leaving 0; the next message,
     * about 30 seconds after the start, resets sendtime to 30, restores the send button and clears
     * pending messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //刷新时间
            if (msg.what == 0) {
                if (sendtime != 0) {
                    change(1);
                    sendtime--;
                    // Reposting itself is what keeps the countdown going; only the first message
                    // comes from sendErCode.
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    sendtime = 30;
                    //重新初始化
                    restore(1);
                    destroyHandler(0);
                }
            }
        }
    };


    private class PhoneChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly 11 characters re-enables the send button and resets its label; during a
            // countdown, the next tick's change(1) disables it again. Other lengths leave the
            // button as it is.
            if (s.length() == 11) {
                restore(1);
            }
        }
    }

    private class CodeChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: "123" disables confirm, "1234" or longer enables it, and deleting back to
            // three characters disables it again.
            if (s.length() >= 4) {
                restore(2);
            } else {
                change(2);
            }
        }
    }

    /**
     * Seconds left before the send button is usable again; the handler counts it down from 30 to 0
     * and then sets it back to 30.
     */
    private int sendtime = 30;//验证码发送间隔

    /**
     * Runs when the captcha dialog's OK is pressed, and sends the SMS code as type "0" with the
     * trimmed phone and the typed captcha.
     */
    private void closeDialog() {
        String tel = phone.getText().toString().trim();
        String code = imgCode.getText().toString().trim();
        // Proceeds only when both the phone and the captcha have text.
        if (!code.isEmpty() && !tel.isEmpty()) {
            //提醒正在获取验证码
            startProgressDialog("获取图形验证码");
            Commonutil.startDialog(this, progressDialog);
            //执行网络请求
            sendCode(tel, "0", code);
            //关闭进度框
            stopProgressDialog();
        }
        // This transition call runs whether or not the SMS request was sent.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    /**
     * Posts the first countdown message at once; the handler schedules each later tick itself.
     */
    private void sendErCode() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Flag 0, the only value passed in this file, just drops pending countdown messages; any other
     * flag also sets the handler field to null.
     */
    private void destroyHandler(int flag) {
        if (handler != null) {
            if (flag == 0) {
                handler.removeMessages(0);
            } else {
                handler.removeMessages(0);
                handler = null;
            }
        }
    }

    /**
     * num 1 targets the send button and also resets its label to the initial send text; any other
     * value targets confirm.
     */
    private void restore(int num) {
        if (num == 1) {
            Bcode.setClickable(true);
            Bcode.setTextColor(ContextCompat.getColor(this, R.color.white));
            Bcode.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_green_code));
            Bcode.setText("发送验证码");
        } else {
            confirm.setClickable(true);
            confirm.setTextColor(ContextCompat.getColor(this, R.color.white));
            confirm.setBackground(ContextCompat.getDrawable(ReplaceActivity.this, R.drawable.btn_green_code));
        }
    }

    /**
     * The reverse of restore: num 1 grays out the send button and labels it with the current
     * sendtime, for example 重新发送(30) at the first tick; any other value grays out confirm.
     */
    private void change(int num) {
        if (num == 1) {
            Bcode.setTextColor(ContextCompat.getColor(this, R.color.white));
            Bcode.setClickable(false);
            Bcode.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_gray_code));
            Bcode.setText("重新发送(" + sendtime + ")");
        } else {
            confirm.setTextColor(ContextCompat.getColor(this, R.color.white));
            confirm.setClickable(false);
            confirm.setBackground(ContextCompat.getDrawable(ReplaceActivity.this, R.drawable.btn_gray_code));
        }
    }
}
