/*
 * Static information screen with only a titled header. It loads the layout and lets the back arrow
 * or the back key close it through cancleActivity, with a slide-right animation.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.StatusBarUtil;

/**
 * 其他认证方式
 * The other way of the real-name check: how to be checked by hand when the online check fails.
 */
public class OtherAuthActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_auth);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("其他认证方式");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            cancleActivity();
        }
    }

    /**
     * 关闭页面
     */
    private void cancleActivity() {
        // finish comes first; then overridePendingTransition swaps the default closing animation
        // for the right-slide pair.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        // False is returned for all keys, so the superclass never sees them; back has already been
        // handled above.
        return false;
    }
}
