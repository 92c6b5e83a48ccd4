/*
 * Hosts one web page in a WebView, with a header and an optional back/forward/refresh bar.
 * onCreate wires the views, turns on JavaScript and DOM storage, takes the cache mode from
 * cacheMode so subclasses can change it, and attaches the JsToJava bridge before loading the page.
 * The header arrow and the system back key share goBack, which walks the page history first and
 * closes the screen only when that history is empty. onDestroy detaches the bridge and destroys
 * the WebView, so webView must not be used after that.
 */
package com.solneren.app.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.JsToJava;
import com.solneren.app.util.StatusBarUtil;

/**
 * 网页界面
 * Loads the "url" extra. The "title" extra, when given, is the title; otherwise the page's own
 * title shows. "hide" true hides the bottom menu (back, forward, refresh). Pages reach the app
 * through window.android (JsToJava): back() closes the page, save(true) returns result 5 with
 * "flag".
 */
public class HtmlFiveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Protected so subclasses can reach the page. It is set in onCreate and destroyed in
     * onDestroy.
     */
    protected WebView webView;
    private TextView tvTitle;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_five);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        // Final because the chrome client below reads it. When this title is empty or absent, the
        // page's own title fills the header.
        final String title = getIntent().getStringExtra("title");
        tvTitle.setText(title);
        if (getIntent().getBooleanExtra("hide", false)) {
            findViewById(R.id.ll_webMenu).setVisibility(View.GONE);
        }
        findViewById(R.id.tv_webBack).setOnClickListener(this);
        findViewById(R.id.tv_webForward).setOnClickListener(this);
        findViewById(R.id.tv_webRefresh).setOnClickListener(this);

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // cacheMode is the hook that LockHfiveActivity overrides to LOAD_NO_CACHE. It runs before
        // loadUrl, so the mode applies to the first load.
        settings.setCacheMode(cacheMode());
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title)) {
                    tvTitle.setText(pageTitle);
                }
            }
        });
        // Registered before loadUrl so the page's scripts find window.android from the first load.
        webView.addJavascriptInterface(new JsToJava(this), "android");
        String url = getIntent().getStringExtra("url");
        // With no url extra, nothing loads and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Cache mode of the page settings.
     */
    protected int cacheMode() {
        return WebSettings.LOAD_DEFAULT;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                goBack();
                break;
            case R.id.tv_webBack:
                // The canGoBack guard means the bar's Back button only moves through the history;
                // only goBack can close the screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.tv_webForward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.tv_webRefresh:
                webView.reload();
                break;
            default:
                break;
        }
    }

    /**
     * Steps back in the page history, or closes the page when there is none.
     */
    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default finish does not run on top of goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed before destroy so the page can no longer call into this activity.
        webView.removeJavascriptInterface("android");
        webView.destroy();
        super.onDestroy();
    }
}
