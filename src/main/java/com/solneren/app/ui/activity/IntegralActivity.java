/*
 * Shows a credit-points screen with only a title and a back arrow. onCreate sets the status bar
 * background, inflates the layout, pads it below the status bar on API 19 and up, then calls
 * initView to set the title and wire the arrow. The arrow and the hardware back key both finish
 * the screen with a right-slide animation.
 */
package com.solneren.app.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.SystemBarTintManager;

public class IntegralActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commonutil.setStatusBackground(this);
        setContentView(R.layout.integral);
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout ll_solution = findViewById(R.id.ll_solution);
            ll_solution.setPadding(0, SystemBarTintManager.getStatusHeight(this), 0, 0);
        }
        initView();
    }
    private void initView(){
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("我的信用积分");

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                cancleActivity();
                break;

        }
    }

    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        // false is returned for every key code, including back after cancleActivity has already
        // finished the screen.
        return false;
    }
}
