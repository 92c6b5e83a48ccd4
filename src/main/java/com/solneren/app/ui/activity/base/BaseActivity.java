/*
 * Base activity that hides the title bar and gives each subclass its own OkHttp client, built once
 * with a logging interceptor set to log nothing. It also holds one progress dialog slot that the
 * start and stop calls fill and clear.
 */
package com.solneren.app.ui.activity.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.solneren.app.util.Commonutil;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class BaseActivity extends AppCompatActivity {
    protected HttpLoggingInterceptor httpLoggingInterceptor;
    protected OkHttpClient okHttpClient;
    protected Dialog progressDialog;//进度框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat accepts window features only before content is set, so subclasses should call
        // setContentView after super.onCreate.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        initOkHttp();
    }


    private void initOkHttp() {
        if (httpLoggingInterceptor == null) {
            httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        if (okHttpClient == null) {
            //设置okhttpclient的拦截器
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor).build();
        }
    }

    /**
     * Builds a dialog only when the slot is empty, so a second call before stopProgressDialog
     * keeps the first dialog and ignores the new content.
     */
    public void startProgressDialog(String content) {
        if (progressDialog == null) {
            progressDialog = Commonutil.getDialog(this, content);
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next start call build a fresh dialog.
            progressDialog = null;
        }
    }
}
