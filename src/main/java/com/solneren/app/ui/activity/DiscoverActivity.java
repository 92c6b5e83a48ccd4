/*
 * Shows a customer-service screen with a back arrow, a scan row and eight radio options set out as
 * four rows of two; picking an option shows its label in a toast. The scan row checks the camera
 * permission on Android 6.0 and up, and either asks for it or opens the capture screen for a
 * result. onRequestPermissionsResult starts the same scan once the grant arrives. The back arrow
 * and the hardware back key both end the screen through cancleActivity, which adds a slide-out
 * animation.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.SystemBarTintManager;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.zxing.MipcaActivityCapture;

public class DiscoverActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    /**
     * Request code passed with the capture screen launch in scan, so a returned result can be
     * matched to that launch.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * rb1 to rb8 are kept in fields; the even-numbered ones are shifted into a right-hand column
     * in initView.
     */
    private RadioButton rbOption1;
    private RadioButton rbOption2;
    private RadioButton rbOption3;
    private RadioButton rbOption4;
    private RadioButton rbOption5;
    private RadioButton rbOption6;
    private RadioButton rbOption7;
    private RadioButton rbOption8;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commonutil.setStatusBackground(this);
        setContentView(R.layout.discover_car);
        // On API 19 and up the root layout is padded down by the status bar height, so its top
        // content starts below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.ll_solution).setPadding(0, SystemBarTintManager.getStatusHeight(this), 0, 0);
        }
        initView();
    }
    private void initView(){
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("客户服务");

       findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.ll_unLockSao).setOnClickListener(this);


        rbOption1 = findViewById(R.id.rb1);
        rbOption2 = findViewById(R.id.rb2);
        RadioGroup rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        // The width is the full display width in pixels, and the height is what Commonutil.dpToPx
        // returns for 34. Each even button gets a left margin of half that width and a top margin
        // of minus that height. This places it beside the odd button above it, on the same row
        // when that row is that tall. On a 1080-pixel-wide display the left margin is 540.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = Commonutil.dpToPx(this,34);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rbOption2.getLayoutParams();
        params.setMargins(width/2,-height,0,0);
        rbOption2.setLayoutParams(params);
        rbOption3 = findViewById(R.id.rb3);
        rbOption4 = findViewById(R.id.rb4);
        // The same shift is repeated for rb4, rb6 and rb8, which gives four rows of two.
        LinearLayout.LayoutParams paramsTwo = (LinearLayout.LayoutParams)rbOption4.getLayoutParams();
        paramsTwo.setMargins(width/2,-height,0,0);
        rbOption4.setLayoutParams(paramsTwo);

        rbOption5 = findViewById(R.id.rb5);
        rbOption6 = findViewById(R.id.rb6);
        LinearLayout.LayoutParams paramsThree = (LinearLayout.LayoutParams)rbOption6.getLayoutParams();
        paramsThree.setMargins(width/2,-height,0,0);
        rbOption6.setLayoutParams(paramsThree);

        rbOption7 = findViewById(R.id.rb7);
        rbOption8 = findViewById(R.id.rb8);
        LinearLayout.LayoutParams paramsFour = (LinearLayout.LayoutParams)rbOption8.getLayoutParams();
        paramsFour.setMargins(width/2,-height,0,0);
        rbOption8.setLayoutParams(paramsFour);


    }
    @Override
    public void onClick(View v) {
        // Only the scan row and the back arrow have cases here; clicks from any other view fall
        // through and do nothing.
        switch (v.getId()){
            case R.id.ll_unLockSao:
                openCar();
                break;

            case R.id.iv_back:
                cancleActivity();
                break;

        }
    }
    /**
     * Android 6.0 and up needs the camera permission granted at run time before the capture screen
     * opens; older versions grant it at install, so the scan starts at once.
     */
    private void openCar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without the camera permission it is asked for; granting it starts the scan in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 1);
            }else{
                scan();
            }
        }else{
            scan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The literal 1 matches the code used in requestPermissions. A denial, or an empty result
        // array from a cancelled request, leaves the screen as it is.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        }
    }

    public void scan(){
        Intent intent = new Intent();
        intent.setClass(DiscoverActivity.this, MipcaActivityCapture.class);
        // With CLEAR_TOP, a capture screen already in the task is brought forward, and the screens
        // above it are cleared, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }


    private void cancleActivity() {
        finish();
        // The animation override must come right after finish so that it applies to this exit.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through cancleActivity so it gets the same slide-out as the back
        // arrow. false is returned for every key code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        // The checked button is looked up through the group's current checked id, and its label is
        // shown in a toast.
        RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());// 获取选中状态的RadioButton的内容
        ToastUtil.showCustomToast(this, rb.getText().toString());


    }
}
