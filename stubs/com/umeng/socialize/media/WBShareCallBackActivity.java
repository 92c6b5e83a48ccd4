// Stand-in for Umeng share's Weibo callback page (com.umeng.socialize.media.WBShareCallBackActivity).
// There is no Weibo app to call back, so the page has nothing to hand on and closes at once.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
