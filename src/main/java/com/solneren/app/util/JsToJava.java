/*
 * Exposes methods that script in a WebView page can call once an instance is registered as a
 * JavaScript interface; only methods marked @JavascriptInterface are reachable. The Activity given
 * to the constructor is the one that back and save close with a slide-right transition, and save
 * does nothing unless passed true.
 */
package com.solneren.app.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.solneren.app.R;

public class JsToJava {

    private Activity context;

    @JavascriptInterface
    public void appWeicaifuLoginNotice(String result) {
    }

    @JavascriptInterface
    public void back() {
        LogUtil.i("OkHttp", "----JsToJava back");
        context.finish();
        context.overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @JavascriptInterface
    public void save(boolean content) {
        LogUtil.i("OkHttp", "----JsToJava content--" + content);
        Intent intent = new Intent();
        if(content){
            ToastUtil.showCustomToast(context, "提交成功");
            intent.putExtra("flag", content);
            // Result code 5 with the boolean extra "flag" is what the Activity that started this
            // one receives as its result.
            context.setResult(5, intent);
            context.finish();
            context.overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }

    }

    public JsToJava(Activity context) {
        this.context = context;
    }

}
