/*
 * Unlocks a bike by its typed number. An on-screen keypad builds the number, and its last ten
 * digits go to a server that answers with the lock's Bluetooth address. The screen then scans for
 * that address and hands off to OpenLockActivity. The server call runs on a worker thread that
 * starts and joins a second thread, and it writes the shared fields mac, macSuccess, error and msg
 * that the main thread reads afterwards. Scanning starts with a bound BluetoothService, falls back
 * to a scan-library cycle scan on connection failure, and falls back again to classic discovery
 * through a broadcast receiver. A 25-second countdown on blueHandler shows a failure dialog if no
 * path reports the address.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlelor.http.ApacheHttpClientTest;

import com.blakequ.bluetooth_manager_lib.BleParamsOptions;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;
import com.blakequ.bluetooth_manager_lib.scan.ScanOverListener;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.ScanResult;
import com.solneren.app.R;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.BluetoothService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.BluetoothManager;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertDialog;
import com.solneren.app.view.dialog.AlertOneBtnDialog;
import com.solneren.app.view.dialog.DeleteDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/********
 * 编号开锁
 **********/
public class BikeNumberActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvNumber, tvSure;
    private LinearLayout llKeyBoard;
    /**
     * Opened lazily by the torch button and released by closeLight; stays null until the first
     * press.
     */
    private Camera camera;
    /**
     * True while the torch is on; openLight flips it with each press.
     */
    private boolean lightFlag;
    /**
     * resultStr is the raw server reply, written by VisitWebRunnable on its thread and read by
     * getMac after join; scanResult is the last ten digits of the typed number, used as the device
     * ID.
     */
    private String resultStr, scanResult;
    /**
     * Lock address from the server, upper-case and colon separated once getMac formats it, and
     * compared against every scan result; null until the first look-up returns.
     */
    String mac;
    /**
     * Set by getMac from the reply's success flag; keeps its last value when the reply is empty.
     */
    private boolean macSuccess;
    private double latitude;
    private double longitude;
    /**
     * Server error code, -1 until a failed reply sets it; getMacThread branches on it and
     * startOpenLock forwards it.
     */
    private int error = -1;
    /**
     * Server message shown in failure dialogs and forwarded on success; keeps its initial text
     * until a failure reply sets it.
     */
    private String msg = "---";
    /**
     * The loading dialog built once in initView, cancelled on a match, a failure or the timeout.
     */
    private Dialog progressDialog;
    /**
     * Text view of the last dialog built by getDialog; addNumAntion writes the progress percentage
     * into it.
     */
    private TextView tvContent;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when regisBlueWays registers the receiver.
     */
    private boolean byBroadFlag;
    /**
     * Scan-library singleton used as the fallback scanner; stopScan dereferences it, so it is
     * needed before any stopScan call.
     */
    private BluetoothScanManager scanManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bike_number);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this,R.color.white);
        // Binds the service before any MAC has been fetched, so the first scanForMac call may
        // receive a null mac.
        startScan();
        initView();
        EventBus.getDefault().register(this);
        scanManager = BluetoothScanManager.getInstance(this);

    }

    private void initView() {
        // Coordinates default to 0.0 when the caller passes none; they travel to getMac and into
        // the bundle for OpenLockActivity.
        longitude = getIntent().getDoubleExtra("longitude", 0.0);
        latitude = getIntent().getDoubleExtra("latitude", 0.0);

        // Building the dialog also points tvContent at its text view, which the progress animation
        // later updates.
        progressDialog = getDialog(this, "搜索单车中");
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("编号开锁");
        ImageView ivLoad = findViewById(R.id.iv_load);
        ivLoad.setOnClickListener(this);
        ivLoad.setImageResource(R.mipmap.scan_input_sdt);
        ivLoad.setVisibility(View.VISIBLE);

        // Every digit key and the delete key route through onClick into counter.
        findViewById(R.id.ll_delete).setOnClickListener(this);
        findViewById(R.id.tv_one).setOnClickListener(this);
        findViewById(R.id.tv_two).setOnClickListener(this);
        findViewById(R.id.tv_three).setOnClickListener(this);
        findViewById(R.id.tv_four).setOnClickListener(this);
        findViewById(R.id.tv_five).setOnClickListener(this);
        findViewById(R.id.tv_six).setOnClickListener(this);
        findViewById(R.id.tv_seven).setOnClickListener(this);
        findViewById(R.id.tv_eight).setOnClickListener(this);
        findViewById(R.id.tv_nine).setOnClickListener(this);
        findViewById(R.id.tv_zero).setOnClickListener(this);

        tvSure = findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(this);
        // Stays disabled until counter sees a non-empty number.
        tvSure.setEnabled(false);

        findViewById(R.id.ll_enterOpen).setOnClickListener(this);
        tvNumber = findViewById(R.id.tv_number);
        tvNumber.setOnClickListener(this);
        llKeyBoard = findViewById(R.id.ll_keyBoard);
    }

    /**
     * Inflates the loading layout into a dialog that back and outside touches cannot dismiss. The
     * dialog has full-size content, no dim or blur behind it and full opacity. As a side effect,
     * tvContent is overwritten with the new dialog's text view.
     */
    public Dialog getDialog(Context context, String content) {
        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        tvContent = v.findViewById(R.id.tv_content);
        tvContent.setText(content);
        //布局加载到dialog
        LinearLayout layout = v.findViewById(R.id.dialog_view);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        //点击返回键是否消失
        loadingDialog.setCancelable(false);
        //点击外部不消失
        loadingDialog.setCanceledOnTouchOutside(false);
        //设置布局
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // 去掉背景变暗和模糊
        loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = 1.0f;
        window.setAttributes(attributes);
        return loadingDialog;
    }

    @Override
    public void onClick(View v) {
        // Digit keys append through counter and delete passes -1. Both the confirm button and the
        // enter-open row call openLock, and only the confirm button also hides the keypad. Tapping
        // the number shows the keypad again.
        switch (v.getId()) {
            case R.id.tv_one:
                counter(1);
                break;
            case R.id.tv_two:
                counter(2);
                break;
            case R.id.tv_three:
                counter(3);
                break;
            case R.id.tv_four:
                counter(4);
                break;
            case R.id.tv_five:
                counter(5);
                break;
            case R.id.tv_six:
                counter(6);
                break;
            case R.id.tv_seven:
                counter(7);
                break;
            case R.id.tv_eight:
                counter(8);
                break;
            case R.id.tv_nine:
                counter(9);
                break;
            case R.id.ll_delete:
                counter(-1);
                break;
            case R.id.tv_zero:
                counter(0);
                break;
            case R.id.tv_sure:
                llKeyBoard.setVisibility(View.GONE);
                openLock();
                break;
            case R.id.iv_back:
                cancleActivity();
                break;
            case R.id.tv_number:
                llKeyBoard.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_enterOpen:
                openLock();
                break;
            case R.id.iv_load:
                // The camera is opened on the first torch press only and kept for later toggles
                // until closeLight releases it.
                if (camera == null) {
                    camera = Camera.open();
                }
                openLight();
                break;
        }
    }

    /**
     * Validates the typed number, then starts the timeout on blueHandler, the percentage animation
     * and the loading dialog before the background address look-up begins.
     */
    private void openLock() {
        String number = tvNumber.getText().toString();
        if (TextUtils.isEmpty(number)) {
            ToastUtil.showCustomToast(this, "车牌号不能为空");
            return;
        }
        // Numbers shorter than ten characters are rejected; longer ones keep only their last ten.
        if (number.length() < 10) {
            ToastUtil.showCustomToast(this, "车牌号不能小于十位");
            return;
        }
        // For example, "123456789012" gives scanResult "3456789012".
        scanResult = number.substring(number.length() - 10);

        // Starts the timeout: the first message is handled at once, and each handling re-sends
        // itself one second later until buleTime reaches zero.
        blueHandler.sendEmptyMessage(0);
        addNumAntion(tvContent, 0);
        Commonutil.startDialog(this, progressDialog);
        getMacThread(scanResult);

    }

    /**
     * Needs a non-null camera, which onClick ensures before calling; switches the flash between
     * torch and off and writes the parameters back.
     */
    private void openLight() {
        Camera.Parameters mParameters = camera.getParameters();
        if (lightFlag) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//关闭
            lightFlag = false;
        } else {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//开启
            lightFlag = true;
        }
        camera.setParameters(mParameters);
    }

    /**
     * Rebuilds the number from the current text. -1 removes the last character when there is one,
     * any value other than -1 and -2 is appended as a digit, and -2 only refreshes the button. The
     * button is grey and disabled for an empty result, green and enabled otherwise. For example,
     * "12" with -1 gives "1", and "1" with -1 gives "", which disables the button.
     */
    private void counter(int index) {
        String number = tvNumber.getText().toString().trim();
        if (index == -1 && !TextUtils.isEmpty(number)) {
            number = number.substring(0, number.length() - 1);
            tvNumber.setText(number);
        }
        if (index != -1 && index != -2) {
            number = number + index;
            tvNumber.setText(number);
        }
        if (TextUtils.isEmpty(number)) {
            tvSure.setBackgroundColor(getResources().getColor(R.color.scan_sure_gray));
            tvSure.setEnabled(false);
        } else {
            tvSure.setBackgroundColor(getResources().getColor(R.color.green));
            tvSure.setEnabled(true);
        }
    }

    /**
     * Turns the torch off and releases the camera before finishing, then plays the slide-right
     * transition.
     */
    private void cancleActivity() {
        closeLight();
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        stopScan();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeLight();
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return false;
        }
        return false;
    }

    /**
     * Turns the torch off and releases the camera if one is open, leaving it null; a press never
     * made leaves it null.
     */
    private void closeLight() {
        if (camera != null) {
            Camera.Parameters mParameters = camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//关闭
            camera.setParameters(mParameters);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receives addresses posted on the event bus with tag "ble", delivered on the main thread; a
     * null event or a not-yet-known mac never matches, and a match ends the search like a scan
     * match.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "ble")
    private void EvenbusBle(String mac) {
        if (mac != null && mac.equals(this.mac)) {
            LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
            stopScan();
            addNumAntion(tvContent, 1);
            progressDialog.cancel();
            startOpenLock();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        //解除绑定服务
        if (null != mBluetoothService) {
            unbindService();
        }
        destroyHandler(0);
        // A what 1 run posts no per-step progress; only its final 100 message is sent, after about
        // 25 seconds.
        addNumAntion(tvContent, 1);
        stopScan();
        if (scanManager != null) {
            scanManager = null;
        }
        closeLight();
        cancleSearch();
        // Only regisBlueWays registers the receiver.
        if (byBroadFlag) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Passes the device ID, formatted address, last error and message and the coordinates to
     * OpenLockActivity, with lockFrom fixed at 11, then finishes this screen.
     */
    private void startOpenLock() {
        Bundle openBundle = new Bundle();
        openBundle.putString("DEVICEID", scanResult);
        openBundle.putString("BLEADDRESS", mac);
        openBundle.putInt("error", error);
        openBundle.putString("msg", msg);
        openBundle.putDouble("longitude", longitude);
        openBundle.putDouble("latitude", latitude);
        openBundle.putInt("lockFrom", 11);
        IntentUtil.startActivity(BikeNumberActivity.this, OpenLockActivity.class, openBundle, true);
        finish();
    }


    /**
     * Stores the address on the main thread and picks the next step from error and macSuccess.
     * Error 302 or 10 always leads to the re-login dialog. On failure, the dialog and timeout stop
     * and error selects a dialog. Code 3 offers recharge, and codes 5, 6, 8 and 9 use a one-button
     * dialog that navigates elsewhere. Code 4 prefixes a frequency note, and the rest show msg. On
     * success, scanning starts for mac.
     */
    private void getMacThread(final String deviceId) {
        // The look-up runs on its own thread; its answer is handled back on the main thread.
        new Thread() {
            @Override
            public void run() {
                //接口根据编号获取mac
                final String found = getMac(deviceId, longitude, latitude, "2", "1");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all handling when the activity has begun finishing while the
                        // look-up ran.
                        if (isFinishing()) {
                            return;
                        }
                        mac = found;
                        //判断返回码做相应处理
                        if (error == 302 || error == 10) {
                            unLogin();
                            return;
                        }
                        // An empty first reply leaves macSuccess false and error at -1, which
                        // reaches the last branch and shows the initial msg text.
                        if (!macSuccess) {
                            progressDialog.cancel();
                            destroyHandler(0);
                            if (error == 0) {
                                showDialog(msg);
                                return;
                            } else if (error == 2) {
                                showDialog(msg);
                                return;
                            } else if (error == 3) {
                                rechargeDialog(msg);
                                return;
                            } else if (error == 4) {
                                showDialog("使用频繁," + msg);
                                return;
                            } else if (error == 6) {
                                showPersonDialog(msg, error);
                                return;
                            } else if (error == 5) {
                                showPersonDialog(msg, error);
                                return;
                            } else if (error == 7) {
                                showDialog(msg);
                            } else if (error == 8) {
                                showPersonDialog(msg, error);
                                return;
                            } else if (error == 9) {
                                showPersonDialog(msg, error);
                                return;
                            } else {
                                showDialog(msg);
                            }
                            return;
                        }
                        // Reached only when macSuccess is true, with error still at its earlier value.
                        if (error == 10) {
                            unLogin();
                        } else {
                            LogUtil.i("xiao", "mac----" + mac);
                            // Scans for the formatted address, binding the service first if it is
                            // not yet bound.
                            startScan();
                        }

                    }
                });
            }
        }.start();
    }

    /*********
     * 提示重新登录
     **********/
    private void unLogin() {
        // Stops the loading dialog and timeout before asking to log in again; back cannot dismiss
        // this dialog.
        progressDialog.cancel();
        destroyHandler(0);
        DeleteDialog deleteDialog = new DeleteDialog(this, R.style.MyDialog, "登录失效，请重新登录");
        deleteDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                // Opens login for a result with request code 0 and finishes this screen.
                IntentUtil.startActivityForResult(BikeNumberActivity.this, LoginActivity.class, null, true, 0);
                finish();
            }
        });
        deleteDialog.setcanCleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                cancleActivity();
            }
        });
        deleteDialog.setCancelable(false);
        deleteDialog.show();
    }

    /**********
     * 关闭handler
     *******************/
    private void destroyHandler(int what) {
        // Only what 0 is handled; removing pending countdown messages stops blueHandler before it
        // can show the timeout dialog.
        if (blueHandler != null && what == 0) {
            blueHandler.removeMessages(0);
        }

    }

    /**********
     * 显示余额弹出框
     *********/
    private void rechargeDialog(String content) {
        final AlertDialog alertDialog = new AlertDialog(this, R.style.MyDialog, "提示", "暂不充值", "去充值", content);
        alertDialog.setCancelable(false);
        // Going to recharge finishes this screen; declining cancels the dialog and leaves through
        // cancleActivity, which also releases the torch.
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                IntentUtil.startActivity(BikeNumberActivity.this, CarRechargeActivity.class, null, true);
                finish();
            }
        });
        alertDialog.setCancleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                alertDialog.cancel();
                cancleActivity();
            }
        });
        alertDialog.show();
    }

    /*********
     * 个人信息检验
     **********/
    private void showPersonDialog(String content, final int error) {
        // Back cannot dismiss this dialog; its single button routes by the error code passed in.
        final AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "确定");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                // Codes 6 and 8 go to MenuActivity, 5 to NameAuthActivity and 9 to IndexActivity;
                // any other code navigates nowhere.
                if (error == 6) {
                    IntentUtil.startActivity(BikeNumberActivity.this, MenuActivity.class, null, true);
                    finish();
                } else if (error == 5) {//跳转实名认证
                    IntentUtil.startActivity(BikeNumberActivity.this, NameAuthActivity.class, null, true);
                    finish();
                } else if (error == 8) {
                    IntentUtil.startActivity(BikeNumberActivity.this, MenuActivity.class, null, true);
                    finish();
                } else if (error == 9) {
                    IntentUtil.startActivity(BikeNumberActivity.this, IndexActivity.class, null, true);
                    finish();
                }
            }
        });
        alertDialog.show();
    }

    /****************
     * 开锁失败提示框
     **********************/
    private void showDialog(String content) {
        // Closing this dialog leaves the screen through cancleActivity.
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(BikeNumberActivity.this, R.style.MyDialog, "提示", content, "关闭");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                cancleActivity();
            }
        });
        alertDialog.show();
    }

    /***************
     * 通过编号获取mac地址
     ***********************/
    private String getMac(String scanResult, double lng, double lat, String lockStatus, String exceptStatus) {
        // Blocks its caller until the network thread ends, so it runs off the main thread, as
        // getMacThread does. It returns an empty string when the reply is empty, unsuccessful or
        // unparsable. A failed reply sets macSuccess false and stores msg and error. A successful
        // reply sets macSuccess true and reads lock_mac from data.
        String mac = "";
        //开启线程访问网络获取锁mac
        Thread visitThread = new Thread(new VisitWebRunnable(scanResult, lng, lat, lockStatus, exceptStatus));
        visitThread.start();
        try {
            // join also makes resultStr, written on the other thread, visible here.
            visitThread.join();//阻塞等待线程运行完
            LogUtil.i("xiao", "getMac  resultStr----" + resultStr);
            if (resultStr == null || resultStr.equals("")) {
                return mac;
            }
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                if (jsonObject.getBoolean("success")) {
                    macSuccess = true;
                    // data is read as text and parsed into its own object before lock_mac is taken
                    // from it.
                    JSONObject dataJson = new JSONObject(jsonObject.getString("data"));
                    mac = dataJson.getString("lock_mac");
                } else {
                    macSuccess = false;
                    msg = jsonObject.getString("msg");
                    error = jsonObject.getInt("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //补冒号
        if (mac.length() == 12) {
            for (int i = mac.length() - 2; i > 1; i -= 2) {
                mac = mac.substring(0, i) + ":" + mac.substring(i);
            }
            mac = mac.toUpperCase();
        }
        return mac;
    }


    //访问网络线程类
    class VisitWebRunnable implements Runnable {
        /**
         * Holds the look-up arguments for the network thread; run posts deviceId with the stored
         * login token.
         */
        String deviceId;
        double longitude;
        double latitude;
        String lockStatus;
        String exceptStatus;

        VisitWebRunnable(String deviceId, double longitude, double latitude, String lockStatus, String exceptStatus) {
            this.deviceId = deviceId;
            this.longitude = longitude;
            this.latitude = latitude;
            this.lockStatus = lockStatus;
            this.exceptStatus = exceptStatus;
        }

        @Override
        public void run() {

            //访问网络
            ApacheHttpClientTest httpConnect = new ApacheHttpClientTest();
            // The token is read from shared preferences at request time.
            String token = SharedUtil.getString(BikeNumberActivity.this, Constant.TOKEN);
            // The reply goes into the activity field resultStr, which getMac reads after join.
            resultStr = httpConnect.HttpPost(deviceId, token);


        }
    }


    /****************
     * 连接蓝牙
     ******************/
    private BluetoothService mBluetoothService;
    /**
     * Casts the binder to BluetoothService.BluetoothBinder and attaches the callback before
     * calling scanForMac, so results reach onScanning.
     */
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {//绑定服务
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothService = ((BluetoothService.BluetoothBinder) service).getService();
            mBluetoothService.setScanCallback(callback);
            mBluetoothService.scanForMac(mac);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the next startScan binds again.
            mBluetoothService = null;
        }
    };


    /**
     * Binds the service when it is unbound, which leaves the scan to onServiceConnected; otherwise
     * scans at once for the current mac.
     */
    private void startScan() {
        LogUtil.i("xiao", "----startScan");
        if (mBluetoothService == null) {
            bindService();
        } else {
            mBluetoothService.scanForMac(mac);
        }
    }

    /**
     * Stops the bound service's scan and the scan library's fallback cycle scan; scanManager is
     * assigned in onCreate and must still be non-null here.
     */
    private void stopScan() {
        LogUtil.i("xiao", "----stopScan");
        if (mBluetoothService != null) {
            mBluetoothService.cancelScan();
        }
        if (scanManager.isScanning()) {
            scanManager.stopCycleScan();
        }
    }

    private void startFallbackScan() {
        LogUtil.i("xiao", "----startFallbackScan");
        // Scans immediately, using the callbacks that initScan attached.
        scanManager.startScanNow();
    }


    private void bindService() {
        Intent bindIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // mBluetoothServiceConnection.
        bindService(bindIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(mBluetoothServiceConnection);
    }

    /**
     * Receives results from the bound service; only onScanning and onConnectFail act, and the
     * other callbacks are empty.
     */
    private BluetoothService.Callback callback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {

        }

        @Override
        public void onScanning(ScanResult result) {
            // A result whose address equals mac ends the search the same way as the other scan
            // paths.
            String deviceAddress = result.getDevice().getAddress();
            if (deviceAddress != null && deviceAddress.equals(BikeNumberActivity.this.mac)) {
                LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
                stopScan();
                addNumAntion(tvContent, 1);
                progressDialog.cancel();
                startOpenLock();
            }

        }

        @Override
        public void onScanComplete() {
            // 扫描结束
        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnectFail() {
            // Closes GATT through a new BleManager built for this context.
            BleManager bleManager = new BleManager(BikeNumberActivity.this);
            bleManager.closeBluetoothGatt();
            // Falls back when Bluetooth is reported enabled or reported unsupported; with
            // Bluetooth supported but off, nothing more happens.
            if (!BluetoothManager.isBluetoothSupported() || BluetoothManager.isBluetoothEnabled()) {
                //改用扫描库重新扫描
                stopScan();
                // initScan must run before startFallbackScan so the callbacks are attached before
                // scanning starts.
                initScan();
                startFallbackScan();
            }


        }

        @Override
        public void onDisConnected() {

        }

        @Override
        public void onServicesDiscovered() {

        }
    };
    /**
     * Sets the library's foreground pause between scans to 1000 and installs this screen's
     * scan-over and scan-result listeners on scanManager.
     */
    private void initScan() {
        com.blakequ.bluetooth_manager_lib.BleManager.setBleParamsOptions(new BleParamsOptions.Builder().setForegroundBetweenScanPeriod(1000).build());
        scanManager.setScanOverListener(new ScanOverListener() {
            @Override
            public void onScanOver() {
                Log.i("xiao", "---------onScanOver");
            }
        });

        scanManager.setScanCallbackCompat(new ScanCallbackCompat() {
            @Override
            public void onBatchScanResults(List<ScanResultCompat> results) {
                super.onBatchScanResults(results);
                Log.i("xiao", "---------onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.i("xiao", "---------onScanFailed");

                // A failure moves to classic discovery; regisBlueWays must run before startSearch
                // because it registers the receiver and fetches the adapter that startSearch uses.
                stopScan();
                regisBlueWays();
                startSearch();
            }

            @Override
            public void onScanResult(int callbackType, ScanResultCompat result) {
                super.onScanResult(callbackType, result);
                Log.i("xiao", "蓝牙设备地址 " + result.getLeDevice().getAddress() +" 锁的名字  " + result.getScanRecord().getDeviceName()+"  锁的mac" +mac);

                // The address is trimmed before comparing with mac; a match stops scans, closes
                // the dialog and opens the lock screen.
                String deviceAddress = result.getLeDevice().getAddress().trim();
                if (deviceAddress != null && deviceAddress.equals(mac)) {
                    LogUtil.i("xiao", "--------------蓝牙匹配成功，关闭扫描");
                    stopScan();
                    progressDialog.cancel();
                    addNumAntion(tvContent, 1);
                    startOpenLock();
                }
            }
        });

    }

    // 动态显示数字
    public void addNumAntion(final TextView textView,final int what) {
        // The handler binds to the looper of the thread calling addNumAntion, so setText runs
        // there and the worker only posts to it. The worker counts 1 to 100 at one step per 250
        // ms, about 25 seconds in all, the same span as the blueHandler timeout. With what 0, each
        // step shows its number as a percentage; with what 1, no step is posted.
        final Handler addHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    textView.setText("编号开锁中  " + msg.obj.toString() + "%");
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {

                // Gives the worker a looper that is quit at the end; the worker never loops on it.
                Looper.prepare();
                int num = 0;
                for (int i = 0; i < 100; i++) {
                    num++;
                    String percent = String.valueOf(num);
                    Message msg = new Message();
                    msg.obj = percent;
                    msg.what = what;
                    if (what ==0){
                        addHandler.sendMessage(msg);
                    }else {
                        // Each call has its own handler, so this removal reaches only this call's
                        // handler.
                        addHandler.removeMessages(1);
                    }

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String percent = String.valueOf(100);
                Message msg = new Message();
                msg.obj = percent;
                // msg.what defaults to 0, so this final 100 is shown for a what 1 call as well.
                addHandler.sendMessage(msg);

                // Nothing is posted to this thread's own looper, so it is quit and the thread ends.
                Looper.myLooper().quit();
            }
        };
        thread.start();
    }



    /********************
     * 匹配蓝牙，两种模式，一种发现模式，一种连接模式
     ******************************/


    private int buleTime = 25;
    /**
     * Counts buleTime down once per second: each what 0 message decrements it and re-sends itself
     * 1000 ms later. At zero it resets to 25, stops every search and shows the failure dialog.
     * Starting from 25, the dialog appears about 25 seconds after openLock.
     */
    private Handler blueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (buleTime != 0) {
                    buleTime--;
                    blueHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    buleTime = 25;
                    destroyHandler(0);
                    progressDialog.cancel();
                    stopScan();
                    cancleSearch();
                    showDialog("搜索单车失败,请返回重试或换辆单车");
                }
            }
        }
    };


    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Acts only on ACTION_FOUND; the discovery-finished broadcast the receiver also gets
        // matches no branch.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getAddress();
                LogUtil.i("xiao", "---备用 ------------ 蓝牙name --- " + device.getName() + "  scanResult --- " + scanResult + " address--" + address + "  mac---" + mac);
                // mac is formatted upper-case with colons, the same form getAddress returns, so
                // plain equals compares them; a match opens the lock screen directly.
                if (address.equals(BikeNumberActivity.this.mac)) {
                    LogUtil.i("xiao", "--------------备用 蓝牙匹配成功，关闭扫描");
                    progressDialog.cancel();
                    startOpenLock();
                }
            }
        }
    };


    /******************
     * 注册广播，用于查找蓝牙
     *************************/
    private void regisBlueWays() {
        // Set first so onDestroy unregisters the receiver registered here.
        byBroadFlag = true;
        //  蓝牙广播注册
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per filter, for found devices and for the end of
        // discovery.
        registerReceiver(receiver, filter);
        IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, discoveryFinishedFilter);

        // The adapter is fetched once and reused by startSearch and cancleSearch.
        if (null == mBluetoothAdapter) {
            mBluetoothAdapter = BluetoothManager.getBluetoothAdapter();
        }
    }

    /**
     * Does nothing when discovery was never set up or is not running, so onDestroy and the timeout
     * can call it at any point.
     */
    private void cancleSearch() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /********************
     * 开始查找蓝牙，直接蓝牙发现的方式
     ********************/
    private void startSearch() {
        // Needs mBluetoothAdapter from regisBlueWays; discovery starts only if it is not already
        // running.
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }
}
