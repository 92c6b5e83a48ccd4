/*
 * Settings screen that wires a back button and four tappable rows, and drives three network flows
 * through Retrofit: checking for a new version, downloading and installing the package, and
 * logging out. A version check shows an update dialog. Confirming it stores the download URL in
 * the url field and asks for external-storage write permission on API 23 and above. The download
 * then starts either directly or from onRequestPermissionsResult. It uses its own OkHttp client
 * that reports byte counts to a progress dialog, streams the body to a file and hands that file to
 * the installer; logout clears the stored token before opening the login screen.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.bean.SmsInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.mretrofit.ProgressListener;
import com.solneren.app.mretrofit.ProgressResponseBody;
import com.solneren.app.service.DownLoadApiService;
import com.solneren.app.service.UnLoginApiService;
import com.solneren.app.service.VersionApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertDialog;
import com.solneren.app.view.dialog.DeleteDialog;
import com.solneren.app.view.dialog.ProgressBarDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * both sides must use this same field.
     */
    final int REQUEST_WRITE = 112;
    /**
     * Holds the download URL across the permission prompt, because onRequestPermissionsResult
     * receives no URL of its own; it stays empty until the user confirms an update.
     */
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, otherwise every findViewById there would return
        // null.
        setContentView(R.layout.setting);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(SettingActivity.this, R.color.white);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("设置");
        findViewById(R.id.tv_unLogin).setOnClickListener(this);
        findViewById(R.id.rl_update).setOnClickListener(this);
        findViewById(R.id.rl_aboutUs).setOnClickListener(this);
        findViewById(R.id.rl_userXY).setOnClickListener(this);
        TextView tvVersion = findViewById(R.id.tv_version);
        // The label joins a fixed prefix with the installed version from Commonutil.getVersion,
        // the same value getVersion later sends to the server.
        tvVersion.setText("检查新版本_" + Commonutil.getVersion(this));
    }

    @Override
    public void onClick(View view) {
        // Handles every view registered in initView; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.rl_update:
                getVersion();
                break;
            case R.id.rl_aboutUs://关于我们
                Bundle userBundle = new Bundle();
                userBundle.putBoolean("hide", true);
                // The page URL appends the saved token and a from parameter with a leading
                // ampersand rather than a question mark, so it relies on Config.ABOUT already
                // carrying a query part; the user agreement row below builds its URL the same way.
                userBundle.putString("url", Config.ABOUT + "&token=" + SharedUtil.getString(this, Constant.TOKEN) + "&from=index");
                IntentUtil.startActivity(this, HtmlFiveActivity.class, userBundle, true);
                break;
            case R.id.rl_userXY://用户协议
                Bundle userXYBundle = new Bundle();
                userXYBundle.putBoolean("hide", true);
                userXYBundle.putString("url", Config.USER_XY + "&token=" + SharedUtil.getString(this, Constant.TOKEN) + "&from=index");
                IntentUtil.startActivity(this, HtmlFiveActivity.class, userXYBundle, true);
                break;
            case R.id.tv_unLogin:
                // Logout goes through a confirmation dialog: only ok starts the network call, and
                // cancel just closes the dialog.
                final DeleteDialog deleteDialog = new DeleteDialog(this, R.style.MyDialog, "确定退出登录");
                deleteDialog.setOkListener(new OkClickInter() {
                    @Override
                    public void ok() {
                        unLogin();
                    }
                });
                deleteDialog.setcanCleListener(new CancleClickInter() {
                    @Override
                    public void cancle() {
                        deleteDialog.cancel();
                    }
                });
                deleteDialog.show();
                break;
        }
    }

    /**
     * 检查更新版本
     */
    private void getVersion() {
        // progressDialog is the shared base-class field, replaced on each check; both callbacks
        // cancel it so it does not stay on screen.
        progressDialog = Commonutil.getDialog(this, "正在检查更新...");
        Commonutil.startDialog(this, progressDialog);
        // A fresh Retrofit instance is built on the shared okHttpClient, with Gson mapping the
        // JSON reply into PersonInfo.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.URL).client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();
        VersionApiService apiService = retrofit.create(VersionApiService.class);
        // Sends the current version and a platform string; the server's reply decides the force
        // flag, the download URL and the message.
        Call<PersonInfo> call = apiService.getVersion(Commonutil.getVersion(this), "Android");
        call.enqueue(new Callback<PersonInfo>() {
            @Override
            public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                progressDialog.cancel();
                final PersonInfo body = response.body();
                // A null body covers non-2xx replies as well as empty ones, since Retrofit places
                // error payloads in errorBody rather than body.
                if (body == null) {
                    ToastUtil.showCustomToast(SettingActivity.this, "服务器出错,请联系客服");
                } else if (body.success) {
                    final PersonChildInfo data = body.data;
                    // The force flag and download url come from the nested data object, while the
                    // dialog text comes from the outer msg.
                    updateDialog(data.forceUpdate, data.url, body.msg);
                } else {
                    ToastUtil.showCustomToast(SettingActivity.this, body.msg);
                }
            }

            @Override
            public void onFailure(Call<PersonInfo> call, Throwable t) {
                progressDialog.cancel();
            }
        });
    }

    private void updateDialog(final int forceUpdate, final String url, String content) {
        final AlertDialog alertDialog = new AlertDialog(this, R.style.MyDialog, "提示", "取消", "立即更新", content, forceUpdate);
        // With forceUpdate equal to 1 the dialog cannot be dismissed by back press or outside
        // taps, so its two buttons are the only exits; any other value leaves it cancelable.
        if (forceUpdate == 1)//强制更新
            alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                // The dialog closes before the permission check, so the system prompt or the
                // progress dialog is not shown on top of it.
                alertDialog.cancel();
                checkWriteSd(url);
            }
        });
        alertDialog.setCancleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                // Declining a forced update finishes this screen and ends the process; for an
                // optional update this callback does nothing more.
                if (forceUpdate == 1)//强制更新
                {
                    SettingActivity.this.finish();
                    System.exit(0);
                }
            }
        });
        alertDialog.show();
    }

    private void checkWriteSd(String url) {
        // Stored first so that onRequestPermissionsResult can resume with the same URL after the
        // system prompt.
        this.url = url;
        // Runtime permissions exist only from API 23; below that the permission is granted at
        // install time, so the download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.i("xiao", "---------6.0系统申请写入权限");
                // The request is asynchronous, and its answer arrives in
                // onRequestPermissionsResult under REQUEST_WRITE.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
            } else {
                LogUtil.i("xiao", "--------6.0系统 已获取权限");
                showDowdLoadPro(url);
            }
        } else {
            LogUtil.i("xiao", "--------6.0以下系统");
            showDowdLoadPro(url);
        }
    }


    /**
     * 退出登录
     */
    private void unLogin() {
        progressDialog = Commonutil.getDialog(this, "正在退出...");
        startProgressDialog("正在退出");
        Commonutil.startDialog(this, progressDialog);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.URL).client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();
        UnLoginApiService apiService = retrofit.create(UnLoginApiService.class);
        // Sends the saved token; local login state is cleared only after the server reports
        // success.
        Call<SmsInfo> call = apiService.logout(SharedUtil.getString(this, Constant.TOKEN));
        call.enqueue(new Callback<SmsInfo>() {
            @Override
            public void onResponse(Call<SmsInfo> call, Response<SmsInfo> response) {
                SmsInfo body = response.body();
                stopProgressDialog();
                if (body == null) {
                    ToastUtil.showCustomToast(SettingActivity.this,"服务器出错,请联系客服");
                } else if (body.success) {
                    // Flags the avatar for refresh and blanks the head path and token, so later
                    // reads of TOKEN return an empty string.
                    SharedUtil.putBoolean(SettingActivity.this, Constant.UPDATE_PHOTO, true);
                    SharedUtil.putString(SettingActivity.this, Constant.HEADPATH, "");
                    SharedUtil.putString(SettingActivity.this, Constant.TOKEN, "");
                    // The login screen opens first, then finish removes this screen from the back
                    // stack.
                    IntentUtil.startActivity(SettingActivity.this, LoginActivity.class, null, true);
                    finish();
                } else {
                    ToastUtil.showCustomToast(SettingActivity.this, body.msg);
                }
            }

            @Override
            public void onFailure(Call<SmsInfo> call, Throwable t) {
                stopProgressDialog();
                ToastUtil.showCustomToast(SettingActivity.this, "退出失败");
            }
        });


    }

    private void cancleActivity() {
        // overridePendingTransition is called after finish so that the slide animation applies to
        // this exit.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware back key takes the same exit, with the same animation, as the on-screen
            // back button.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
        return false;
    }

    private void showDowdLoadPro(String url) {
        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(this, R.style.MyDialog);
        progressBarDialog.show();
        // Marked non-cancelable, so the dialog stays up until success or onFailure closes it.
        progressBarDialog.setCancelable(false);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(Config.URL);
        // A separate client is built instead of the shared okHttpClient, so the progress
        // interceptor only affects this download.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        // Wrapping the body of the network response means progress is reported
                        // while the caller reads the stream, not when the headers arrive.
                        okhttp3.Response orginalResponse = chain.proceed(chain.request());
                        //将ResponseBody转换成我们需要的ProgressResponseBody
                        return orginalResponse.newBuilder()
                                .body(new ProgressResponseBody(orginalResponse.body(), new ProgressListener() {
                                    @Override
                                    public void onProgress(long progress, long total, boolean done) {
                                        // The total becomes the bar's maximum and the bytes read
                                        // so far its value; for example, 1,000,000 bytes read of
                                        // 5,000,000 fills one fifth of the bar.
                                        progressBarDialog.setProgressBar((int) total, (int) progress);
                                    }
                                }))
                                .build();
                    }
                })
                .build();
        Retrofit retrofit = builder.client(client).build();
        DownLoadApiService downLoadApiService = retrofit.create(DownLoadApiService.class);
        Call<ResponseBody> call = downLoadApiService.downLoadUrl(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A missing body goes through the same failure path, which closes the dialog and
                // shows a toast.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                FileOutputStream fileOutputStream = null;
                try {
                    // 将Response写入到文件中
                    InputStream is = response.body().byteStream();
                    // The file name is fixed and FileOutputStream truncates by default, so each
                    // download overwrites the previous file at the external storage root.
                    File file = new File(Environment.getExternalStorageDirectory(), "lian.apk");
                    if (is != null) {
                        fileOutputStream = new FileOutputStream(file);

                        // Copies in 1024-byte chunks and writes exactly ch bytes per pass; for
                        // example, a 2,348-byte body gives passes of 1024, 1024 and 300, then read
                        // returns -1.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                        }
                        is.close();
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // The dialog closes only after the file has been written and closed, and the
                    // installer is then launched with that file.
                    progressBarDialog.cancel();
                    Commonutil.installApk(SettingActivity.this, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IO error both the response body and the output stream are closed
                    // before the failure path runs.
                    response.body().close();
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // Calls onFailure directly to reuse its cleanup and toast.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures reach here as well as the manual calls above, where the
                // throwable may be null.
                LogUtil.i("onProgress", "--------------onFailure");
                progressBarDialog.cancel();
                ToastUtil.showCustomToast(SettingActivity.this, "下载失败");
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE:
                // grantResults can be empty if the request was interrupted, so the length check
                // guards index 0; a denial only logs, and the user must tap update again to retry.
                if (requestCode == REQUEST_WRITE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i("xiao", "---------申请写入SD卡权限成功");
                    showDowdLoadPro(url);
                } else {
                    LogUtil.i("xiao", "---------申请写入SD卡权限取消");
                }
                break;
        }
    }
}
