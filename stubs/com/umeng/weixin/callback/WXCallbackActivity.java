// Stand-in for Umeng share's WeChat callback page (com.umeng.weixin.callback.WXCallbackActivity).
// There is no WeChat app to call back, so the page has nothing to hand on and closes at once.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
