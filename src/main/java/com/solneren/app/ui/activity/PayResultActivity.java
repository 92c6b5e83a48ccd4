/*
 * Shows the outcome of a payment as an icon and text chosen from the int extra "resultFlag". The
 * back icon is hidden, so the page closes only through the "完成" button or the back key, each
 * finishing with the same slide animation.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.StatusBarUtil;

/**
 * 支付结果页面
 */
public class PayResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivPayImg;
    private TextView tvPay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_pay_result);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        // INVISIBLE hides the back icon but keeps its space in the layout.
        findViewById(R.id.iv_back).setVisibility(View.INVISIBLE);
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setText("完成");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);
        ivPayImg = findViewById(R.id.iv_payImg);
        tvPay  = findViewById(R.id.tv_payResult);
        ((TextView)(findViewById(R.id.tv_title))).setText("支付结果");

        Bundle bundle = getIntent().getExtras();
    if (null != bundle) {
        // Bundle.getInt returns 0 when the key is absent, so a bundle without "resultFlag" shows
        // the success state; a value such as 2 matches neither branch and leaves the icon and text
        // as the layout defines.
        int resultFlag = bundle.getInt("resultFlag");
        // 0 表示支付成功，1 表示支付失败
        if (resultFlag == 0) {
            ivPayImg.setImageResource(R.mipmap.paymentsuccess);
            tvPay.setText("支付成功");
        } else if (resultFlag == 1) {
            ivPayImg.setImageResource(R.mipmap.paymentfailure);
            tvPay.setText("支付失败");
        }
    }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                cancleActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭页面
     */
    private void cancleActivity(){
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same steps as cancleActivity, written inline.
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        // Returns false for every key, so no key event is reported as handled here.
        return false;
    }


}
