/*
 * Runs the unlock-and-ride screen for a Bluetooth bike lock. It reads the bike id, lock MAC and
 * ride state from the intent extras, and answers server error codes with dialogs. It then either
 * checks that Bluetooth is on and scans for the lock MAC, or, when lockFrom is 11, goes straight
 * to the riding view. Once the lock is found, initView binds LockService, whose callbacks drive
 * unlocking, the upload of the unlock result, the per-second ride clock and fare, and ending the
 * ride. Two Handler countdowns give up on scanning after about 20 s and on unlocking after about
 * 25 s. AMap location fixes draw the user's position, load the fence polygon once and supply the
 * position used to end a ride through isRiding, which asks the server before ending, restarting or
 * relaunching.
 */
package com.solneren.app.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixlelor.lockble.LockService;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.blakequ.bluetooth_manager_lib.BleParamsOptions;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;
import com.blakequ.bluetooth_manager_lib.scan.ScanOverListener;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.ScanResult;
import com.solneren.app.R;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.bean.RidingChildInfo;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.BluetoothService;
import com.solneren.app.service.EndRidingApiService;
import com.solneren.app.service.GetFencePointApiService;
import com.solneren.app.service.IsRidingApiService;
import com.solneren.app.service.UploadInfoApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.ArithUtils;
import com.solneren.app.util.BluetoothManager;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.DateUtil;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SensorEventHelper;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.dialog.AlertDialog;
import com.solneren.app.view.dialog.AlertOneBtnDialog;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements LocationSource so AMap hands its location listener to activate, and
 * AMapLocationListener so the location client delivers fixes to onLocationChanged.
 */
public class OpenLockActivity extends BaseActivity implements View.OnClickListener, LocationSource, AMapLocationListener {

    /**
     * Fallback scanner singleton. It is configured by initScan and started only after
     * BluetoothService reports a connect failure, and it is set to null in onDestroy.
     */
    private BluetoothScanManager scanManager;

    /**
     * Bound LockService. It stays null until onServiceConnected after initView binds it, and
     * onDestroy unbinds it, stops it and clears it again.
     */
    private LockService mService = null;
    /**
     * Request code for the system prompt that enables Bluetooth; onActivityResult matches it to
     * continue with the scan.
     */
    private int REQUEST_CODE_BLUETOOTH_ON = 1;
    /**
     * device_id is the bike id sent in every server call. bleAddress is the lock MAC compared
     * against scan results, and it is passed to LockService.connect only when it has 17
     * characters, the colon-separated form such as AA:BB:CC:DD:EE:FF.
     */
    String device_id, bleAddress;
    private ImageView ivBack;
    /**
     * While backFlag is true, onKeyDown swallows the back key. It is set true both here in
     * onCreate and when the riding view is shown.
     */
    private boolean backFlag, byBroadFlag;
    /**
     * tvContent is the text view inside progressBlueDialog. It is reassigned by every getDialog
     * call, so it points into the last dialog built that way.
     */
    private TextView tvRidTIme, tvBikeNumber, tvOverRiding, tvMoney, tvStatus, tvCounterTime, tvContent;
    private RelativeLayout rlOverRiding;
    private LinearLayout llSuccess, llStatus;
    private ImageView animImageView;
    /**
     * True when the screen was opened to resume an existing ride. onDeviceReady uses it to decide
     * whether a closed lock is reopened or the ride is ended, and it is forwarded to the ride
     * detail screen.
     */
    private boolean riding;//骑行状态
    /**
     * Status text shown by showUIFlag(4) once the lock connects. onCreate chooses it from lockFrom
     * and from whether a ride is being resumed.
     */
    private String showText;
    private Dialog progressDialog, progressBlueDialog, progressRestartDialog, uploadPogressDialog;
    /**
     * Unlock result to report: "1" after a successful open and "0" after a failed one. It is
     * reused when the first upload is rejected and resent.
     */
    private String createTime, allExceptStatus = "1";//全部状态
    private Timer rideTimer, timerCount;
    private TimerTask timerTask;
    /**
     * Coordinates from the intent. They are reported by uploadInfo as the unlock position, and its
     * retry reuses them.
     */
    private double createLongitude, createLatitude;
    /**
     * Mode value from the intent. 8 is status-check mode, where the texts change and timeouts open
     * the lock web page instead of showing a retry dialog; 11 skips the Bluetooth scan. A missing
     * extra gives 0.
     */
    private int lockFrom = 0;
    /**
     * count holds elapsed ride seconds. It is seeded from the intent, advanced by the startTime
     * task and passed to relaunched instances so the clock continues. An outFace of 1 means a
     * resumed ride is outside the fence, so a closed lock is reopened instead of ending the ride.
     */
    private int count, outFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bikeing);
        // Registered so EvenbusBle receives addresses posted under the "ble" tag; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        scanManager = BluetoothScanManager.getInstance(this);
        backFlag = true;
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.INVISIBLE);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);

        // Setting FIRST_WL makes the first good location fix of this screen fetch and draw the
        // fence polygon, after which onLocationChanged clears it.
        SharedUtil.putBoolean(this, Constant.FIRST_WL, true);

        //显示地图
        mMapView = findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        // The map is set up before the extras are read, so it is ready even when an error code
        // below ends the screen with a dialog.
        initMap();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            riding = extras.getBoolean("isRiding");
            device_id = extras.getString("DEVICEID");
            bleAddress = extras.getString("BLEADDRESS");
            createTime = extras.getString("createTime");
            LogUtil.i("OkHttp", "device_id-----" + device_id + "  bleAddress-----" + bleAddress);
            createLongitude = extras.getDouble("longitude");
            createLatitude = extras.getDouble("latitude");
            lockFrom = extras.getInt("lockFrom");
            rid = extras.getString("rid");
            if (lockFrom == 8) {
                showText = "正在获取锁状态";
            } else {
                showText = "开锁中...";
            }
            outFace = extras.getInt("outFace");
            // A missing "error" extra reads as 0, which shows the message and returns without
            // scanning. Relaunches from this class put -1 so that no branch matches. Codes 0, 2,
            // 3, 4, 5 and 6 return early; code 7 shows its dialog but still continues to the scan.
            int error = extras.getInt("error");
            LogUtil.i("OkHttp", "extras  error---" + error);
            String msg = extras.getString("msg");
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
            }
            // When resuming a ride, count becomes the seconds between createTime and the server's
            // currentTime. For example, 10:00:00 and 10:05:30 give 330, so the clock restarts at
            // 00:05:30.
            if (!TextUtils.isEmpty(createTime)) {
                if (lockFrom == 8) {
                    showText = "正在获取锁状态";
                } else {
                    showText = "恢复行程";
                }
                long millionTimeDescription = DateUtil.getMillionTimeDescription(createTime);
                long currentTime = DateUtil.getMillionTimeDescription(extras.getString("currentTime"));
                count = (int) ((currentTime - millionTimeDescription) / 1000);
                LogUtil.i("OkHttp", currentTime + "" + " --------------" + createTime + "--------" + count);
            }
            // A positive "count" extra, put by a relaunch of this screen, overrides the elapsed
            // time computed above.
            int outFaceCount = extras.getInt("count");
            if (outFaceCount > 0) {
                if (lockFrom == 8) {
                    showText = "正在获取锁状态...";
                } else {
                    showText = "恢复行程...";
                }
                count = outFaceCount;
            }

        }
        // The dialogs are built up front because callbacks and countdown handlers cancel them
        // later. progressBlueDialog uses the local getDialog so that tvContent points at its text.
        progressDialog = Commonutil.getDialog(this, "行程结束中");
        uploadPogressDialog = Commonutil.getDialog(this, "上报开锁信息");
        progressRestartDialog = Commonutil.getDialog(this, "正在获取锁状态");
        progressBlueDialog = getDialog(this, "正在搜索单车");
        // cancel() on this dialog also runs this listener, so each match or timeout that closes it
        // stops both scanners and any classic discovery, not only a user cancel.
        progressBlueDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopScan();
                cancleSearch();
            }
        });
        // lockFrom 11 goes directly to connecting to the lock, without checking Bluetooth or
        // scanning.
        if (lockFrom == 11) {
            initView();
        } else {
            openBlueTooth();
        }
    }

    //地图
    private MapView mMapView = null;
    private AMap aMap;
    private UiSettings mUiSettings;

    private LocationSource.OnLocationChangedListener mListener;
    private float accuracy = 29;
    public static final String LOCATION_MARKER_FLAG = "mylocation";
    private SensorEventHelper mSensorHelper;
    private Circle mCircle;
    private Marker mLocMarker;
    //声明AMapLocationClient类对象
    private AMapLocationClient mlocationClient;
    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption;
    private boolean mFirstFix = false;


    private void initMap() {
        // The map and its UI settings are fetched only once, even if initMap runs again.
        if (aMap == null) {
            aMap = mMapView.getMap();
            mUiSettings = aMap.getUiSettings();
        }
        mUiSettings.setZoomControlsEnabled(false);
        // With this activity as the location source, AMap calls activate and deactivate.
        // aMap.setMyLocationEnabled(true) enables the location layer so that activation happens.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
// 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种

        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationOption.setOnceLocation(false);
            mLocationOption.setInterval(10000);
            mlocationClient.setLocationOption(mLocationOption);
            // 此方法为每隔固定时间会发起一次定位请求
        }
        // A new SensorEventHelper is registered here. startAnimPosition later gives it the
        // location marker to rotate.
        mSensorHelper = new SensorEventHelper(this);
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        }
        // BIKING_LOCATION_FLAG makes the next fix animate the camera once; startAnimPosition
        // clears it.
        SharedUtil.putBoolean(this, Constant.BIKING_LOCATION_FLAG, true);
    }

    /**
     * Inflates the loading layout and, as a side effect, stores its text view in tvContent. The
     * dialog cannot be dismissed with the back key or by touching outside it, and background
     * dimming and blur are cleared.
     */
    public Dialog getDialog(Context context, String content) {
        View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);// 得到加载view
        tvContent = v.findViewById(R.id.tv_content);
        tvContent.setText(content);
        LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);// 不可以用"返回键"取消
        loadingDialog.setCanceledOnTouchOutside(false);//设置不能点击外面
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f; // 0.0-1.0
        window.setAttributes(lp);
        return loadingDialog;
    }

    /**
     * Two-button dialog: confirming opens CarRechargeActivity and finishes this screen, while
     * declining closes the dialog and leaves with the slide animation.
     */
    private void rechargeDialog(String content) {
        AlertDialog alertDialog = new AlertDialog(this, R.style.MyDialog, "提示", "暂不充值", "去充值", content);
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                IntentUtil.startActivity(OpenLockActivity.this, CarRechargeActivity.class, null, true);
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

    /**
     * Single-button notice whose only action closes this screen through cancleActivity.
     */
    private void showDialog(String content) {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "关闭");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                cancleActivity();
            }
        });
        alertDialog.show();
    }

    /**
     * The button opens RechargeActivity for error 6 or NameAuthActivity for error 5 and finishes
     * this screen; for any other code the press does nothing.
     */
    private void showPersonDialog(String content, final int error) {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "确定");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                if (error == 6) {
                    IntentUtil.startActivity(OpenLockActivity.this, RechargeActivity.class, null, true);
                    finish();
                } else if (error == 5) {
                    IntentUtil.startActivity(OpenLockActivity.this, NameAuthActivity.class, null, true);
                    finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Used for scan and unlock timeouts and for a missing location fix; acknowledging it closes
     * this screen.
     */
    private void showBlueDialog(String content) {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "知道了");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                cancleActivity();
            }
        });
        alertDialog.show();
    }

    /**
     * A single instance shared by showEndDialog so that repeated calls do not stack dialogs. Its
     * text is set only when it is constructed, so later calls keep the first message.
     */
    AlertOneBtnDialog alertDialog = null;

    /**
     * Shown in status-check mode when the lock reports open. Pressing the button closes only the
     * dialog and leaves the screen running.
     */
    private void showEndDialog(String content) {
        if (alertDialog == null) {
            alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "知道了");
        }
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                alertDialog.cancel();
            }
        });
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * 打开蓝牙
     */
    private void openBlueTooth() {
        // When Bluetooth is supported but off, the system prompt is shown and onActivityResult
        // continues the scan. When it is on, or not supported at all, the 20 s countdown, the
        // search progress text, the dialog and the scan start right away.
        if (BluetoothManager.isBluetoothSupported() && !BluetoothManager.isBluetoothEnabled()) {
            LogUtil.i("OkHttp", "-------------------openBlueTooth 蓝牙关闭状态");
            turnOnBluetooth();
        } else {
            LogUtil.i("OkHttp", "-------------------initView 蓝牙打开状态,开始搜索蓝牙");
            blueHandler.sendEmptyMessage(0);
            Log.d("...", "openBlueTooth: 33333333333333");
            addNumAntionBlueTooth(tvContent, 0);
            Commonutil.startDialog(this, progressBlueDialog);
            startScan();
        }
    }

    /**
     * 请求开启蓝牙
     */
    private void turnOnBluetooth() {
        // The result comes back in onActivityResult under REQUEST_CODE_BLUETOOTH_ON.
        Intent requestBluetoothOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(requestBluetoothOn, REQUEST_CODE_BLUETOOTH_ON);
    }

    /**
     * Reached once the lock MAC has been seen, or directly in lockFrom 11. It wires the riding
     * views, binds LockService to connect to the lock, starts the 25 s unlock countdown with its
     * percentage text and starts the bike animation.
     */
    private void initView() {
        rlOverRiding = findViewById(R.id.rl_overRiding);//结束额布局
        tvBikeNumber = findViewById(R.id.tv_bikeNumber);
        tvBikeNumber.setText("正在用车   " + device_id);
        tvOverRiding = findViewById(R.id.tv_overRiding);
        tvOverRiding.setOnClickListener(this);
        rideTimer = new Timer();
        timerCount = new Timer();
        tvRidTIme = findViewById(R.id.tv_ridTIme);
        tvMoney = findViewById(R.id.tv_money);
        llSuccess = findViewById(R.id.ll_success);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("骑行中");
        tvStatus = findViewById(R.id.tv_status);
        tvCounterTime = findViewById(R.id.tv_counterTime);
        animImageView = findViewById(R.id.animation_iv);
        llStatus = findViewById(R.id.ll_status);
        View tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.INVISIBLE);
        Intent bindIntent = new Intent(this, LockService.class);
        // Binding auto-creates LockService. mServiceConnection then initializes it and connects to
        // bleAddress.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The first message starts lockandler's per-second countdown. destroyLockHandler stops it
        // when the lock answers.
        lockandler.sendEmptyMessage(0);
        addNumAntion(tvCounterTime, 0);
        tvStatus.setVisibility(View.VISIBLE);
        if (lockFrom == 8) {
            tvStatus.setText("正在获取锁状态...");
        } else {
            tvStatus.setText("连接中...");
        }
        llStatus.setVisibility(View.VISIBLE);
        //启动动画  进入骑行界面后才能开锁
        startBikeAnim();
    }


    private void startBikeAnim() {
        animImageView.setImageResource(R.drawable.lottery_animlist);
        AnimationDrawable animationDrawable = (AnimationDrawable) animImageView.getDrawable();
        animationDrawable.start();
    }

    /**
     * Sets the same animation resource again and stops the drawable that the view then returns.
     */
    private void stopBikeAnim() {
        animImageView.setImageResource(R.drawable.lottery_animlist);
        AnimationDrawable animationDrawable = (AnimationDrawable) animImageView.getDrawable();
        animationDrawable.stop();
    }

    /**
     * The task copies count when it is created. Each second, on the UI thread, it shows cnt and
     * then increments it, and computes the fare from the incremented value: 0.00 up to 60, then
     * 1.0 per full half hour plus 1.0 for any remainder. For example, 61 gives 1.00, 1800 gives
     * 1.00 and 1801 gives 2.00. count is updated so relaunches continue the clock.
     */
    private void startTime() {
        timerTask = new TimerTask() {
            int cnt = count;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvRidTIme.setText(getStringTime(cnt++));
                        double money = 0;
                        if (cnt > 60) {
                            int half = cnt / 1800;//半小时
                            int c = cnt % 1800;
                            if (half > 0) {
                                money = ArithUtils.mul(half, 1.0);
                            }
                            if (c > 0) {
                                money = ArithUtils.add(money, 1.0);
                            }

                        }
                        count = cnt;
                        tvMoney.setText(ArithUtils.round2(money));
                    }
                });
            }
        };
        // Runs immediately and then every 1000 ms until onDestroy cancels the task and the timer.
        rideTimer.schedule(timerTask, 0, 1000);
    }


    /**
     * Splits seconds into zero-padded hours, minutes and seconds; for example, 3725 gives
     * 01:02:05.
     */
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }


    /**
     * Another path by which a found address arrives on the main thread. It takes the same steps as
     * the scan callbacks: stop scanning and the 20 s countdown, finish the progress text, close
     * the dialog and connect through initView.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "ble")
    private void EvenbusBle(String address) {
        if (address != null && address.equals(bleAddress)) {
            LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
            stopScan();
            destroyHandler(0);
            addNumAntionBlueTooth(tvContent, 1);
            progressBlueDialog.cancel();
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown releases everything this screen started. That covers the scan service binding,
        // LockService (unbound and stopped), the ride timer, the map and the location client, the
        // sensor helper, both countdown handlers and both scanners.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mBluetoothService != null) {
            unbindService();
        }
        LogUtil.i("OkHttp", "onDestroy mServiceConnection ----" + mServiceConnection + "   mService--------" + mService + "   timerTask------" + timerTask);
        if (null != mService) {
            unbindService(mServiceConnection);
            mService.stopSelf();
            mService = null;
            addNumAntion(tvCounterTime, 1);
            addNumAntionBlueTooth(tvContent, 1);
        }
        if (timerTask != null) {
            timerTask.cancel();
            rideTimer.cancel();
        }
        // mMapView.onDestroy() completes the map lifecycle that onCreate, onResume and onPause
        // forward to the MapView.
        mMapView.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        mFirstFix = false;
        if (null != mSensorHelper) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        destroyLockHandler(0);
        destroyHandler(0);
        stopScan();
        if (scanManager != null) {
            scanManager = null;
        }
    }

    @Override
    protected void onResume() {
        // Location updates and the Bluetooth state receiver start here and are stopped and
        // unregistered in onPause, so the two calls must stay paired.
        super.onResume();
        mMapView.onResume();
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        } else {
            // A new helper is built only when onDestroy's clearing left none. It is given the
            // existing location marker so rotation continues.
            mSensorHelper = new SensorEventHelper(this);
            if (mSensorHelper != null) {
                mSensorHelper.registerSensorListener();
                if (mSensorHelper.getCurrentMarker() == null
                        && mLocMarker != null) {
                    mSensorHelper.setCurrentMarker(mLocMarker);
                }

            }
        }
        startLocation();
        registerReceiver(mReceiver, makeFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        stopLocation();
        unregisterReceiver(mReceiver);
    }

    /**
     * Also called from onDeviceReady so that a fresh fix arrives after END_ISOPEN is set and ends
     * the ride.
     */
    private void startLocation() {
        // 启动定位
        mlocationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        mlocationClient.stopLocation();
    }

    /**
     * On bind, the service is initialized with mOnBleCallback, and the screen finishes if
     * initialization fails. It then connects only when bleAddress has the 17-character MAC form;
     * otherwise no connection is attempted and the 25 s countdown eventually gives up.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((LockService.LocalBinder) rawBinder).getService();
            Log.d("OkHttp", "onServiceConnected mService= " + mService);
            if (!mService.initialize(mOnBleCallback, "7381")) {
                Log.e("OkHttp", "Unable to initialize Bluetooth");
                finish();
            }
            if (bleAddress != null && bleAddress.length() == 17) {
                mService.connect(bleAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };


    /**
     * LockService reports connection, lock state, unlock and lock results here; the order of calls
     * is connect, then device ready, then open or close.
     */
    private LockService.OnBleCallback mOnBleCallback = new LockService.OnBleCallback() {
        @Override
        public void onConnected() {
            LogUtil.i("OkHttp", "设备已连接");
            // Marking the connection lets a later disconnect's 2 s check skip the reconnect
            // dialog.
            showDisconnect = true;
            showUIFlag(4);
        }

        @Override
        public void onDisconnected() {
            LogUtil.i("OkHttp", "设备已断开--");
            // showUIFlag(5) decides, from whether Bluetooth is still on, between restoring the
            // riding layout and a delayed reconnect dialog.
            showUIFlag(5);
        }

        @Override
        public void onDeviceReady(LockService.BleInfo info) {
            // In status-check mode, a closed lock ends the ride. END_ISOPEN is set and a fresh fix
            // is requested, so onLocationChanged calls isRiding(1) with that position. An open
            // lock shows the notice and then falls through to the riding view below.
            if (lockFrom == 8) {
                if (info.lockStatus == 1) {//开锁
                    showEndDialog("关锁后才能结束计费");
                } else if (info.lockStatus == 0) {
                    LogUtil.i("OkHttp", "-------锁关闭 则自动结束骑行");
                    SharedUtil.putBoolean(OpenLockActivity.this, Constant.END_ISOPEN, true);
                    startLocation();
                    return;
                }
            }
            // The user id stored in preferences is passed to openLock together with the bike id.
            int uId = SharedUtil.getInt(OpenLockActivity.this, Constant.USERID);
            LogUtil.i("OkHttp", "------ onDeviceReady lockStatus---" + info.lockStatus + "  uId----" + uId);
            String infoStr = "MAC:" + bleAddress + "\n";
            String s = infoStr + "电量:" + info.batteryLevel + "%\n";
            String alertStr = "";
            // An already open lock needs no command: the unlock countdown stops and the riding
            // view and clock start.
            if (info.lockStatus == 1) {//开启
                stopBikeAnim();
                destroyLockHandler(0);
                alertStr = alertStr + "设备已经是开启状态,不再发送开启指令";
                showUIFlag(0);
            } else if (info.lockStatus == 0) {//关闭
                // A closed lock while resuming is reopened only when outFace is 1. Otherwise the
                // ride is ended through the next location fix, as in status-check mode. A new ride
                // always sends openLock.
                if (riding) {//骑行过程中
                    if (outFace == 1) {
                        LogUtil.i("OkHttp", "-----恢复骑行，电子围栏之外，重新开锁outFace  调用-----openLock");
                        mService.openLock(device_id, uId);
                    } else {//未出围栏
                        showText = "行程结束，正在上报信息";
                        LogUtil.i("OkHttp", "--------恢复骑行-直接上报信息了");
                        destroyLockHandler(0);
                        stopBikeAnim();
                        SharedUtil.putBoolean(OpenLockActivity.this, Constant.END_ISOPEN, true);
                        startLocation();
                    }
                } else {//正常骑行开锁
                    LogUtil.i("OkHttp", "正常第一次开锁 调用-----openLock");
                    mService.openLock(device_id, uId);
                }
            }
        }

        @Override
        public void onOpenLock(int result, Date unlock) {
            stopBikeAnim();
            if (result == 0) {//开启成功
                LogUtil.i("OkHttp", "-------------onOpenLock 开锁成功");
                destroyLockHandler(0);
                allExceptStatus = "1";
                uploadInfo(createLongitude, createLatitude, "1");
                showUIFlag(0);
            } else {//开启失败
                destroyLockHandler(0);
                LogUtil.i("OkHttp", "-------------onOpenLock 开锁失败");
                allExceptStatus = "0";
                uploadInfo(createLongitude, createLatitude, "0");
                showDialog("开锁失败");
                showUIFlag(1);
            }
        }

        @Override
        public void onCloseLock(int result, long lastPeriod, Date lock) {
            showDisconnect = true;
            LogUtil.i("OkHttp", "-------------onCloseLock 设备已关锁");
            showUIFlag(2);
            mService.disconnect();
        }
    };
    /**
     * Counts uploads the server rejected; only the first rejection triggers a resend.
     */
    int failedUploads = 0;
    /**
     * Ride id returned by uploadInfo, "0" until then. It is passed to the detail screen and to
     * relaunches.
     */
    private String rid = "0";
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mService.disconnect();
        }
    };

    /**
     * Switches the screen by flag. 0 shows the riding view and starts the clock, 1 hides it, and 2
     * ends the ride if a fix exists. 3 shows the riding view without the clock, 4 shows the
     * connecting status, and 5 handles a disconnect.
     */
    private void showUIFlag(int flag) {
        if (flag == 0) {
            rlOverRiding.setVisibility(View.VISIBLE);
            tvBikeNumber.setVisibility(View.VISIBLE);
            llSuccess.setVisibility(View.VISIBLE);
            llStatus.setVisibility(View.GONE);
            ivBack.setVisibility(View.INVISIBLE);
            backFlag = true;
            // Each call with flag 0 schedules another per-second task on rideTimer.
            startTime();
        } else if (flag == 1) {
            rlOverRiding.setVisibility(View.GONE);
            tvBikeNumber.setVisibility(View.GONE);
            llSuccess.setVisibility(View.GONE);
        } else if (flag == 2) {
            // Without any fix yet, nothing happens and the ride is not ended.
            if (mylocation != null) {
                isRiding(1, mylocation);
            }
        } else if (flag == 3) {
            rlOverRiding.setVisibility(View.VISIBLE);
            tvBikeNumber.setVisibility(View.VISIBLE);
            llSuccess.setVisibility(View.VISIBLE);
            llStatus.setVisibility(View.GONE);
        } else if (flag == 4) {
            rlOverRiding.setVisibility(View.GONE);
            tvBikeNumber.setVisibility(View.GONE);
            llSuccess.setVisibility(View.GONE);
            llStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(showText);
        } else if (flag == 5) {
            progressDialog.cancel();
            destroyLockHandler(0);
            // With Bluetooth off, the riding layout stays visible. With it on, a background thread
            // waits 2 s and shows the reconnect dialog only if no connect or close has set
            // showDisconnect by then.
            if (BluetoothManager.isBluetoothSupported() && !BluetoothManager.isBluetoothEnabled()) {
                rlOverRiding.setVisibility(View.VISIBLE);
                tvBikeNumber.setVisibility(View.VISIBLE);
                LogUtil.i("OkHttp", "蓝牙关闭,设备已断开");
            } else {
                LogUtil.i("OkHttp", "蓝牙关闭,设备已断开 else  情况");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            if (!showDisconnect) {
                                // 对话框必须在主线程创建
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogDisconnect();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 上报开锁信息
     */
    private void uploadInfo(final double longtitude, final double latitude, String exceptStatus) {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Commonutil.startDialog(this, uploadPogressDialog);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadInfoApiService apiService = retrofit.create(UploadInfoApiService.class);
        Call<RidingInfo> call = apiService.uploadInfo(device_id, token, String.valueOf(longtitude), String.valueOf(latitude), "1", exceptStatus);
        call.enqueue(new Callback<RidingInfo>() {
            @Override
            public void onResponse(Call<RidingInfo> call, Response<RidingInfo> response) {
                RidingInfo body = response.body();
                uploadPogressDialog.cancel();
                // An empty body, as with an error status, only shows a toast and leaves rid
                // unchanged.
                if (body == null) {
                    ToastUtil.showCustomToast(OpenLockActivity.this, "服务器异常，请联系客服");
                } else {
                    rid = body.rid;
                    if (!body.success) {
                        if (failedUploads == 0) {
                            uploadInfo(createLongitude, createLatitude, allExceptStatus);
                        }
                        failedUploads++;
                    }
                }
            }

            @Override
            public void onFailure(Call<RidingInfo> call, Throwable t) {
                LogUtil.i("OkHttp", "-----onFailure");
                uploadPogressDialog.cancel();
            }
        });
    }

    /**
     * 结束骑行
     */
    private void getEndRiding(String longtitude, String latitude) {
        String token = SharedUtil.getString(this, Constant.TOKEN);
        Commonutil.startDialog(this, progressDialog);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        EndRidingApiService apiService = retrofit.create(EndRidingApiService.class);
        Call<RidingInfo> call = apiService.endRiding(device_id, token, longtitude, latitude, "1", "1");
        call.enqueue(new Callback<RidingInfo>() {
            @Override
            public void onResponse(Call<RidingInfo> call, Response<RidingInfo> response) {
                RidingInfo body = response.body();
                progressDialog.cancel();
                if (body == null) {
                    // An error status has no body: handled as a failed request.
                    onFailure(call, null);
                } else if (body.success) {
                    RidingChildInfo info = body.data;
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 2);
                    bundle.putBoolean("riding", riding);//是恢复行程进来的
                    bundle.putSerializable("point", info.point);
                    bundle.putSerializable("reidingInfo", info);
                    LogUtil.i("OkHttp", "----------getEndRiding-----riding--" + riding);
                    IntentUtil.startActivity(OpenLockActivity.this, BikeingDetailActivity.class, bundle, true);
                    finish();
                } else {
                    int error = body.error;
                    if (error == 4) {// 超出电子栅栏之外
                        showDialogEnd("请将车停到围栏之内，否则计费不会停止，并收取搬运费,请重新打开车锁");
                    } else if (error == 2) {
                        showDialog(body.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<RidingInfo> call, Throwable t) {
                progressDialog.cancel();
                ToastUtil.showCustomToast(OpenLockActivity.this, "自动结束骑行失败");
            }
        });
    }

    /**
     * The relaunch passes error -1 so onCreate skips its error branches, and count so the clock
     * continues. With no isRiding extra, the new instance treats the ride as new and sends
     * openLock.
     */
    private void showDialogEnd(String content) {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", content, "马上开锁");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                Bundle openBundle = new Bundle();
                openBundle.putString("DEVICEID", device_id);
                openBundle.putString("BLEADDRESS", bleAddress);
                openBundle.putInt("error", -1);
                openBundle.putInt("count", count);
                IntentUtil.startActivity(OpenLockActivity.this, OpenLockActivity.class, openBundle, true);
                finish();
            }
        });
        alertDialog.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The end button first checks with the server; on success isRiding(0) leads to
            // restartLock.
            case R.id.tv_overRiding://结束骑行
                isRiding(0, null);
                break;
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
        // Every key press stops both scanners. The back key is swallowed while backFlag is set.
        // Otherwise false is returned, so this method does not consume the event.
        stopScan();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backFlag) {
                return true;
            } else {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the Bluetooth prompt shows the reopen dialog. Accepting starts the same
        // countdown, progress text, dialog and scan as openBlueTooth.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            if (resultCode == Activity.RESULT_CANCELED) {
                showDialogBlue();
            } else {
                LogUtil.i("OkHttp", "onActivityResult----------打开蓝牙");
                blueHandler.sendEmptyMessage(0);
                addNumAntionBlueTooth(tvContent, 0);
                Commonutil.startDialog(this, progressBlueDialog);
                startScan();
            }
        }
        // Result code 5 comes from LockHfiveActivity, started by openHFive. A true "flag" extra
        // opens the detail screen with the ride id and from 3, and finishes.
        if (resultCode == 5) {
            boolean flag = data.getBooleanExtra("flag", false);
            if (flag) {
                Bundle bundle = new Bundle();
                bundle.putString("rid", rid);
                bundle.putInt("from", 3);
                IntentUtil.startActivity(OpenLockActivity.this, BikeingDetailActivity.class, bundle, true);
                finish();
            }
        }
    }

    /**
     * Bound lazily by startScan. onDestroy unbinds it only when it is set.
     */
    private BluetoothService mBluetoothService;
    /**
     * The scan starts only once BluetoothService is bound. The callback is set before
     * scanForMac so the first results are not missed.
     */
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothService = ((BluetoothService.BluetoothBinder) service).getService();
            mBluetoothService.setScanCallback(callback);
            mBluetoothService.scanForMac(bleAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }
    };

    /**
     * The first call binds BluetoothService, and the scan begins in onServiceConnected. Later
     * calls scan directly on the bound service.
     */
    private void startScan() {
        LogUtil.i("xiao", "----startScan");
        if (mBluetoothService == null) {
            bindService();
        } else {
            mBluetoothService.scanForMac(bleAddress);
        }
    }

    /**
     * initScan must run first so the fallback scan has its result and failure callbacks;
     * onConnectFail calls them in that order.
     */
    private void startFallbackScan() {
        LogUtil.i("xiao", "----startFallbackScan");
        scanManager.startScanNow();
    }

    /**
     * Stops both scanners: the bound BluetoothService's search and the fallback scanManager scan.
     */
    public void stopScan() {
        LogUtil.i("xiao", "----stopScan");
        if (mBluetoothService != null) {
            mBluetoothService.cancelScan();
        }
        // scanManager's cycle scan is stopped only when it is running.
        if (scanManager.isScanning()) {
            scanManager.stopCycleScan();
        }
    }

    /**
     * Results from BluetoothService's scan. A scanned address equal to bleAddress stops the search
     * and proceeds to connect; a connect failure switches to the fallback scanner.
     */
    private BluetoothService.Callback callback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {
        }

        @Override
        public void onScanning(ScanResult result) {
            String address = result.getDevice().getAddress();
            // Matching takes the same steps as the other discovery paths: stop scanners and the 20
            // s countdown, close the dialog, finish the progress text and bind LockService through
            // initView.
            if (address != null && address.equals(bleAddress)) {
                LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
                stopScan();
                destroyHandler(0);
                progressBlueDialog.cancel();
                addNumAntionBlueTooth(tvContent, 1);
                initView();
            }
        }

        @Override
        public void onScanComplete() {

        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnectFail() {
            // The GATT connection is closed through fastble. The fallback starts only when
            // Bluetooth is on or unsupported; with Bluetooth off, nothing is restarted here.
            BleManager ble = new BleManager(OpenLockActivity.this);
            ble.closeBluetoothGatt();
            if (!BluetoothManager.isBluetoothSupported() || BluetoothManager.isBluetoothEnabled()) {
                stopScan();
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
     * Overload with no arguments that binds BluetoothService with auto-create; it differs from
     * Context.bindService only by its parameters.
     */
    private void bindService() {
        Intent bindIntent = new Intent(this, BluetoothService.class);
        bindService(bindIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(mBluetoothServiceConnection);
    }

    /**
     * Configures the fallback scanner with 1000 ms between foreground scan periods. Its results
     * are matched by trimmed address like the other paths. A scan failure moves to a third path:
     * classic discovery through the broadcast receiver.
     */
    private void initScan() {
        com.blakequ.bluetooth_manager_lib.BleManager.setBleParamsOptions(new BleParamsOptions.Builder()
                .setForegroundBetweenScanPeriod(1000).build());
        scanManager.setScanOverListener(new ScanOverListener() {
            @Override
            public void onScanOver() {
                Log.i("OkHttp", "---------onScanOver");
            }
        });
        scanManager.setScanCallbackCompat(new ScanCallbackCompat() {
            @Override
            public void onBatchScanResults(List<ScanResultCompat> results) {
                super.onBatchScanResults(results);
                Log.i("OkHttp", "---------onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.i("OkHttp", "---------onScanFailed");
                stopScan();
                // regisBlueWays must run before startSearch, because it fills in
                // mBluetoothAdapter, which startSearch uses directly.
                regisBlueWays();
                startSearch();
            }

            @Override
            public void onScanResult(int callbackType, ScanResultCompat result) {
                super.onScanResult(callbackType, result);
                Log.i("OkHttp", "蓝牙设备地址 " + result.getLeDevice().getAddress() + " 锁的名字  " + result.getScanRecord().getDeviceName() + "  锁的mac" + bleAddress);
                String address = result.getLeDevice().getAddress().trim();
                if (address != null && address.equals(bleAddress)) {
                    LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
                    stopScan();
                    destroyHandler(0);
                    progressBlueDialog.cancel();
                    addNumAntionBlueTooth(tvContent, 1);
                    initView();
                }
            }

        });
    }


    /**
     * Removes pending countdown messages only for flag 0. buleTime is not reset here, so a later
     * start resumes from the remaining count.
     */
    private void destroyHandler(int flag) {
        if (blueHandler != null && flag == 0) {
            blueHandler.removeMessages(0);
            LogUtil.i("OkHttp", "--------------destroyHandler 搜索蓝牙计时销毁");
        }
    }

    /**
     * Stops the unlock countdown without resetting lockTime.
     */
    private void destroyLockHandler(int flag) {
        if (lockandler != null && flag == 0) {
            LogUtil.i("OkHttp", "--------------destroyLockHandler 开锁计时销毁");
            lockandler.removeMessages(0);
        }
    }

    /**
     * Scan countdown in one-second ticks: 20 decrements, then a timeout on the next message, about
     * 20 s after start. It is reset to 20 on timeout.
     */
    private int buleTime = 20;
    private Handler blueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick decrements the count and posts the next message 1000 ms later. At zero it
            // stops the countdown, the dialog, the scanners and the progress text, then chooses
            // the web page or the retry dialog.
            if (msg.what == 0) {
                if (buleTime != 0) {
                    buleTime--;
                    LogUtil.i("OkHttp", "----------------blueHandler buleTime---" + buleTime);
                    blueHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    buleTime = 20;
                    destroyHandler(0);
                    progressBlueDialog.cancel();
                    stopScan();
                    addNumAntionBlueTooth(tvContent, 1);
                    // Status-check mode opens the web page for closing the lock, which needs a
                    // location fix (without one it shows the lock-status error).
                    if (lockFrom == 8) {// 跳转到H5 关锁结束计费
                        openHFive();
                    } else {
                        showBlueDialog("请尝试再次扫描开锁或换一辆单车骑行。");
                    }
                }
            }
        }
    };
    /**
     * Unlock countdown of 25 one-second ticks. It is stopped by destroyLockHandler when the lock
     * answers, and reset to 25 on timeout.
     */
    private int lockTime = 25;
    private Handler lockandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (lockTime != 0) {
                    lockTime--;
                    LogUtil.i("OkHttp", "----------------lockandler lockTime---" + lockTime);
                    // Each tick starts an addNumAntion thread with what 1, which posts only its
                    // final 100% after its own 25 s loop.
                    addNumAntion(tvCounterTime, 1);
                    lockandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    // On timeout the end dialog is closed and scanning stopped. Status-check mode
                    // opens the lock web page; otherwise the retry dialog closes the screen.
                    lockTime = 25;
                    destroyLockHandler(0);
                    progressDialog.cancel();
                    stopScan();
                    if (lockFrom == 8) {// 跳转到H5 关锁结束计费
                        openHFive();
                    } else {
                        showBlueDialog("开锁失败,请退出APP重试 或 换辆单车");
                    }
                }
            }
        }
    };

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    private LatLng mylocation;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (mListener != null && aMapLocation != null) {
            if (aMapLocation != null
                    && aMapLocation.getErrorCode() == 0) {
                LogUtil.i("OkHttp", "error--------------------" + aMapLocation.getErrorCode()
                        + "   Latitude--" + aMapLocation.getLatitude()
                        + "  ---Longitude--" + aMapLocation.getLongitude());

                mylocation = new LatLng(aMapLocation.getLatitude(),//获取纬度
                        aMapLocation.getLongitude());//获取经度
                boolean isEnd = SharedUtil.getBoolean(this, Constant.END_ISOPEN, false);
                if (isEnd) {
                    isRiding(1, mylocation);
                    SharedUtil.putBoolean(this, Constant.END_ISOPEN, false);
                } else {
                    accuracy = aMapLocation.getAccuracy();
                    startAnimPosition(mylocation, accuracy);
                    //是否显示电子围栏
                    String adCode = aMapLocation.getAdCode();
                    boolean firstNear = SharedUtil.getBoolean(OpenLockActivity.this, Constant.FIRST_WL, true);
                    if (firstNear) {
                        SharedUtil.putBoolean(OpenLockActivity.this, Constant.FIRST_WL, false);
                        // The area code's last two digits become "00" to request the city's fence;
                        // for example, 110105 becomes 110100.
                        int len = adCode.length();
                        String subLen = adCode.substring(0, len - 2);
                        adCode = subLen + "00";
                        getFencePoint(adCode);
                    }
                }
            } else {
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
            }
        }
    }

    /**
     * The first fix adds the accuracy circle and the marker and hands the marker to the sensor
     * helper. Later fixes only move them and resize the circle to the new accuracy in metres.
     */
    private void startAnimPosition(LatLng mylocation, float accuracy) {
        if (!mFirstFix) {
            mFirstFix = true;
            addCircle(mylocation, accuracy);//添加定位精度圆
            addMarker(mylocation);//添加定位图标
            mSensorHelper.setCurrentMarker(mLocMarker);//定位图标旋转
        } else {
            mCircle.setCenter(mylocation);
            mCircle.setRadius(accuracy);
            mLocMarker.setPosition(mylocation);
        }
        // The camera animates once, over 800 ms to zoom 17, with no tilt or bearing. The flag is
        // cleared before animating, and again on cancel.
        if (SharedUtil.getBoolean(this, Constant.BIKING_LOCATION_FLAG, false)) {
            SharedUtil.putBoolean(OpenLockActivity.this, Constant.BIKING_LOCATION_FLAG, false);
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mylocation, 17, 0, 0)), 800, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                    SharedUtil.putBoolean(OpenLockActivity.this, Constant.BIKING_LOCATION_FLAG, false);
                }
            });
        }
    }

    /**
     * Does nothing once a marker exists. The icon is centred on the point with anchor 0.5, 0.5.
     */
    private void addMarker(LatLng latlng) {
        if (mLocMarker != null) {
            return;
        }
        Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.navi_map_gps_locked);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        options.anchor(0.5f, 0.5f);
        options.position(latlng);
        mLocMarker = aMap.addMarker(options);
        mLocMarker.setTitle(LOCATION_MARKER_FLAG);
    }

    /**
     * Fill alpha 10 keeps the accuracy circle faint, and stroke alpha 180 keeps its edge visible.
     */
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);

    private void addCircle(LatLng latlng, double radius) {
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(radius);
        mCircle = aMap.addCircle(options);
    }

    /**
     * Fetches the fence points for the area code. The polygon is drawn only when the body reports
     * success; failures are ignored.
     */
    private void getFencePoint(String city) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetFencePointApiService apiService = retrofit.create(GetFencePointApiService.class);
        Call<BikeInfo> call = apiService.getPoint(city);
        call.enqueue(new Callback<BikeInfo>() {
            @Override
            public void onResponse(Call<BikeInfo> call, Response<BikeInfo> response) {
                BikeInfo body = response.body();
                if (body != null && body.success) {
                    drawPolygon(body.data);
                }
            }

            @Override
            public void onFailure(Call<BikeInfo> call, Throwable t) {
            }
        });
    }

    /**
     * Draws all points except the last. For example, 5 points from the server give a 4-vertex
     * polygon, and a single point gives an empty one. An empty or missing list shows a toast
     * instead.
     */
    private void drawPolygon(List<BikeChildInfo> data) {
        if (data == null || data.size() == 0) {
            ToastUtil.showCustomToast(this, "没有电子围栏数据");
        } else {
            // 绘制电子围栏多边形
            PolygonOptions polygonOptions = new PolygonOptions();
            LatLng[] latLngs = new LatLng[data.size() - 1];
            for (int i = 0; i < data.size(); i++) {
                if (i < data.size() - 1) {
                    BikeChildInfo info = data.get(i);
                    latLngs[i] = new LatLng(info.latitude, info.longtitude);
                }
            }
            polygonOptions.add(latLngs);
            polygonOptions.strokeWidth(4) // 多边形的边框
                    .strokeColor(Color.argb(100, 240, 106, 89)) // 边框颜色
                    .fillColor(Color.argb(30, 61, 157, 227));   // 多边形的填充色
            aMap.addPolygon(polygonOptions);
        }
    }

    /**
     * 蓝牙状态改变
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        default:
                            break;
                    }
                    break;

            }
        }

    };

    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }


    /**
     * Set when the lock connects or reports closing; checked 2 s after a disconnect to decide
     * whether the reconnect dialog appears.
     */
    private boolean showDisconnect;//显示设备已断开对话框

    /**
     * 广播接收器
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 找到设备
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getAddress();
                LogUtil.i("OkHttp", "---备用 ------------ 蓝牙name --- " + device.getName() + " address--" + address + "  mac---" + bleAddress);
                if (address != null && address.equals(bleAddress)) {
                    LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
                    stopScan();
                    destroyHandler(0);
                    addNumAntionBlueTooth(tvContent, 1);
                    progressBlueDialog.cancel();
                    initView();
                }
            }
        }
    };

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Confirming asks the server through isRiding(2). If a ride is active, the screen relaunches
     * as a resumed ride, which checks Bluetooth again from onCreate.
     */
    private void showDialogBlue() {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", "关闭蓝牙，将会影响骑行和计费,请重新打开", "马上打开");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                isRiding(2, null);
            }
        });
        alertDialog.show();
    }

    /**
     * Confirming relaunches, through isRiding(2), as a resumed ride with outFace 0, which
     * reconnects to the lock.
     */
    private void showDialogDisconnect() {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", "手机与单车连接断开，请靠近单车后重新连接", "马上重连");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                isRiding(2, null);
            }
        });
        alertDialog.show();
    }

    /**
     * Confirmation only: the button closes the dialog and nothing else changes.
     */
    private void showDialogconnect() {
        AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this, R.style.MyDialog, "提示", "请确认是否已手动关闭车锁！", "确定");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the status dialog and asks the server whether a ride is active, using its own OkHttp
     * client with logging off. If active, flag 0 restarts the lock, flag 1 ends the ride at the
     * given position, and any other flag relaunches as a resumed ride. If not active, the detail
     * screen opens with from 3. Flag 1 needs a non-null position.
     */
    private void isRiding(final int flag, final LatLng mylocation) {
        Commonutil.startDialog(this, progressRestartDialog);
        String token = SharedUtil.getString(this, Constant.TOKEN);
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(Config.URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IsRidingApiService apiService = retrofit.create(IsRidingApiService.class);
        Call<RidingInfo> call = apiService.getRiding(token);
        call.enqueue(new Callback<RidingInfo>() {
            @Override
            public void onResponse(Call<RidingInfo> call, Response<RidingInfo> response) {
                progressRestartDialog.cancel();
                RidingInfo body = response.body();
                if (body == null) {
                    ToastUtil.showCustomToast(OpenLockActivity.this, "服务器出错,请联系客服");
                } else {
                    if (body.success) {
                        if (flag == 0) {//重启锁
                            restartLock();
                        } else if (flag == 1) {
                            getEndRiding(String.valueOf(mylocation.longitude), String.valueOf(mylocation.latitude));
                        } else {
                            Bundle openBundle = new Bundle();
                            openBundle.putString("DEVICEID", device_id);
                            openBundle.putString("BLEADDRESS", bleAddress);
                            openBundle.putInt("error", -1);
                            openBundle.putInt("count", count);
                            openBundle.putBoolean("isRiding", true);
                            openBundle.putString("rid", rid);
                            openBundle.putInt("outFace", 0);
                            IntentUtil.startActivity(OpenLockActivity.this, OpenLockActivity.class, openBundle, true);
                            finish();
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("rid", rid);
                        bundle.putInt("from", 3);
                        bundle.putBoolean("riding", riding);//是恢复行程进来的
                        IntentUtil.startActivity(OpenLockActivity.this, BikeingDetailActivity.class, bundle, true);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<RidingInfo> call, Throwable t) {
                progressRestartDialog.cancel();
                ToastUtil.showCustomToast(OpenLockActivity.this, "获取锁状态失败，请重试");
            }
        });
    }

    /**
     * Opens LockHfiveActivity for result with request code 0. The page address carries the token,
     * bike id and last fix as query parameters.
     */
    private void openHFive() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hide", true);
        String userToken = SharedUtil.getString(OpenLockActivity.this, Constant.TOKEN);
        // Builds the page address with the token, bike id and current position. Without any fix
        // yet, the lock status is reported as not obtained and the screen closes.
        if (mylocation == null) {
            showBlueDialog("获取锁状态失败，请重试");
            return;
        }
        bundle.putString("url", Config.CLOSELOCK_STOPCOUNT + "&token=" + userToken + "&from=index&type=android&bike_id=" + device_id + "&latitude=" + mylocation.latitude + "&longitude=" + mylocation.longitude);
        IntentUtil.startActivityForResult(this, LockHfiveActivity.class, bundle, true, 0);
    }

    /**
     * With Bluetooth supported but off, the screen relaunches in status-check mode with the clock
     * and ride id, and its onCreate prompts to enable Bluetooth. Otherwise the user is asked to
     * confirm that the lock was closed by hand.
     */
    private void restartLock() {
        destroyLockHandler(0);
        if (BluetoothManager.isBluetoothSupported() && !BluetoothManager.isBluetoothEnabled()) {
            Bundle openBundle = new Bundle();
            openBundle.putString("DEVICEID", device_id);
            openBundle.putString("BLEADDRESS", bleAddress);
            openBundle.putInt("lockFrom", 8);
            openBundle.putInt("error", -1);
            openBundle.putInt("count", count);
            openBundle.putString("rid", rid);
            IntentUtil.startActivity(OpenLockActivity.this, OpenLockActivity.class, openBundle, true);
            finish();
        } else {
            showDialogconnect();
        }
    }

    /**
     * Percentage text from 1 to 100, one step every 250 ms, so about 25 s; the counting thread
     * then ends. The Handler is created on the calling thread, so calls must come from the UI
     * thread for setText to run there.
     */
    public void addNumAntion(final TextView textView, final int what) {
        final Handler addHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    textView.setText(msg.obj.toString() + "%");
                }
            }
        };
        new Thread() {
            public void run() {
                // Each call starts a new thread with its own Looper only so that it can quit it at
                // the end. The Handler above belongs to the caller's thread.
                Looper.prepare();
                int a = 0;
                for (int i = 0; i < 100; i++) {
                    a++;
                    String result = String.valueOf(a);
                    Message msg = new Message();
                    msg.obj = result;
                    msg.what = what;
                    // With what 0, each of the 100 steps posts its percentage. With any other
                    // value, nothing is posted during the loop; the call only removes what-1
                    // messages from this call's own Handler.
                    if (what == 0) {
                        addHandler.sendMessage(msg);
                    } else {
                        addHandler.removeMessages(1);
                    }
                    try {
                        sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // This message keeps the default what of 0, so every call ends by showing 100%,
                // including calls made with what 1.
                String result = String.valueOf(100);
                Message msg = new Message();
                msg.obj = result;
                addHandler.sendMessage(msg);
                // Nothing is posted to this thread's own looper, so it is quit and the thread ends.
                Looper.myLooper().quit();
            }
        }.start();
    }

    /**
     * Same counter as addNumAntion, writing a search prefix plus the percentage into the given
     * view. It is called with 0 when a scan starts, and with 1 on a match, timeout or teardown.
     * Each call has its own Handler, so a call with 1 does not cancel messages from an earlier
     * call's thread.
     */
    public void addNumAntionBlueTooth(final TextView textView, final int what) {
        final Handler addHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    textView.setText("正在搜索单车 " + msg.obj.toString() + "%");
                }
            }
        };
        new Thread() {
            public void run() {
                Looper.prepare();
                int a = 0;
                for (int i = 0; i < 100; i++) {
                    a++;
                    String result = String.valueOf(a);
                    Message msg = new Message();
                    msg.obj = result;
                    msg.what = what;
                    if (what == 0) {
                        addHandler.sendMessage(msg);
                    } else {
                        addHandler.removeMessages(1);
                    }
                    try {
                        sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String result = String.valueOf(100);
                Message msg = new Message();
                msg.obj = result;
                addHandler.sendMessage(msg);
                // Nothing is posted to this thread's own looper, so it is quit and the thread ends.
                Looper.myLooper().quit();
            }
        }.start();
    }

    /**
     * Registers the same receiver for found devices and for discovery finished, and fetches the
     * adapter once. startSearch relies on the adapter fetched here.
     */
    private void regisBlueWays() {
        byBroadFlag = true;
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, intentFilter);
        IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, discoveryFinishedFilter);
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothManager.getBluetoothAdapter();
        }
    }


    /**
     * Cancels discovery only when an adapter exists and is currently discovering; without
     * regisBlueWays having run, nothing happens.
     */
    private void cancleSearch() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 开始搜索
     */
    private void startSearch() {
        if (!mBluetoothAdapter.isDiscovering()) {
            // Request discover from BluetoothAdapter
            mBluetoothAdapter.startDiscovery();
        }
    }

}
