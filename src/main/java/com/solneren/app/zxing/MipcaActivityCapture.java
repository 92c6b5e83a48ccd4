/*
 * Turns a scanned QR code into a Bluetooth unlock: the camera decodes text, its last ten
 * characters become the device id, a worker thread posts that id with the stored token, and the
 * JSON reply yields either an error dialog or a lock address to search for. onCreate first routes
 * to login or to the system Bluetooth prompt, and the camera opens in onResume or in
 * surfaceCreated, whichever finds the surface ready. handleDecode then starts a 25-second
 * countdown, a percent display and the request. On success startScan binds BluetoothService; a
 * connect failure falls back to the library's cycle scan, and a failure of that falls back to
 * classic discovery with a broadcast receiver. The service callback, the library callback, the
 * receiver and the "ble" event each compare found addresses with mac and call startOpenLock on a
 * match, while countdown expiry cancels everything with a failure dialog.
 */
package com.solneren.app.zxing;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixlelor.http.ApacheHttpClientTest;

import com.blakequ.bluetooth_manager_lib.BleParamsOptions;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;
import com.blakequ.bluetooth_manager_lib.scan.ScanOverListener;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.ScanResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.solneren.app.R;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.service.BluetoothService;
import com.solneren.app.ui.activity.BikeNumberActivity;
import com.solneren.app.ui.activity.CarRechargeActivity;
import com.solneren.app.ui.activity.IndexActivity;
import com.solneren.app.ui.activity.LoginActivity;
import com.solneren.app.ui.activity.MenuActivity;
import com.solneren.app.ui.activity.NameAuthActivity;
import com.solneren.app.ui.activity.OpenLockActivity;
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
import com.solneren.app.zxing.camera.CameraManager;
import com.solneren.app.zxing.decoding.CaptureActivityHandler;
import com.solneren.app.zxing.decoding.InactivityTimer;
import com.solneren.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * Implements SurfaceHolder.Callback so the camera opens only once a preview surface exists, and
 * OnClickListener for the number-entry and torch buttons.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {

	/**
	 * Created in initCamera only while null, then quit and nulled in onPause, so each resume that
	 * opens the camera gets a fresh decode handler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Tracks whether the preview surface currently exists; onResume reads it to choose between
	 * opening the camera at once and waiting for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * Reset to null in each onResume and handed, with characterSet, to the new
	 * CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Raw reply text, written by VisitWebRunnable on its own thread; getMac reads it after
	 * Thread.join, which makes the write visible, and getMacThread reads it again on the main
	 * thread.
	 */
	private String resultStr;
	/**
	 * Lock address in colon-separated upper-case form, set on the main thread from getMac's
	 * result. It is null until the first reply, so no address can match before then.
	 */
	String mac;
	/**
	 * The device id cut from the decoded text; it is sent in the request and passed to
	 * OpenLockActivity as DEVICEID.
	 */
	private String scanResult;
	private double longitude;
	private double latitude;
	private RelativeLayout rlAll;
	private boolean lightFlag;
	private Camera camera;
	private BluetoothScanManager scanManager;
	private BluetoothService mBluetoothService;
	private Dialog progressDialog;
	/**
	 * Not reassigned here, so OpenLockActivity receives TYPE 1.
	 */
	private int type = 1;
	/**
	 * Stays -1 until a reply with success false supplies a value; it selects the failure dialog
	 * and is also passed to OpenLockActivity.
	 */
	private int error = -1;
	/**
	 * Set true only when the reply's success flag is true. A missing or unparsable reply leaves
	 * its earlier value, which is false on a first scan.
	 */
	private boolean macSuccess;
	/**
	 * Placeholder shown if a failure dialog opens without the reply having supplied a message.
	 */
	private String msg = "---";
	/**
	 * Text view inside the progress dialog, replaced each time getDialog builds a dialog;
	 * addNumAntion writes the percentage into it.
	 */
	private TextView tvContent;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept different from 11, the login request code, so onActivityResult can tell the two results
	 * apart.
	 */
	private int REQUEST_CODE_BLUETOOTH_ON = 1;
	/**
	 * Set only by regisBlueWays. onDestroy unregisters the receiver only when it is set, because
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private boolean byBroadFlag;
	/**
	 * Shows the main layout again after the delayed message sent once Bluetooth is on;
	 * openBlueTooth hid the layout while the system prompt was up.
	 */
	private Handler allHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			rlAll.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// Registers for the "ble" subscriber below; the matching unregister is in onDestroy.
		EventBus.getDefault().register(this);
		scanManager = BluetoothScanManager.getInstance(this);
		StatusBarUtil.StatusBarLightMode(this);
		StatusBarUtil.setStatusBarColor(this, R.color.white);
		rlAll = findViewById(R.id.rl_all);
		// Coordinates default to 0.0 when the caller gave none; they are forwarded to
		// OpenLockActivity and BikeNumberActivity.
		longitude = getIntent().getDoubleExtra("longitude", 0.0d);
		latitude = getIntent().getDoubleExtra("latitude", 0.0d);
		// 初始化 CameraManager
		CameraManager.init(getApplication());
		viewfinderView = findViewById(R.id.viewfinder_view);
		// The driver may not be open yet, so this can be null; openLight fetches the camera again
		// in that case.
		camera = CameraManager.get().getCamera();
		// Built once. Every success and timeout path calls cancel(), which runs this listener, so
		// the service scan, the cycle scan and discovery stop together with the dialog.
		progressDialog = getDialog(this, "扫码成功,开锁中");
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopScan();
						cancleSearch();
					}
				});
		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText("扫码开锁");
		tvTitle.setTextColor(getResources().getColor(R.color.white));
		findViewById(R.id.ll_numberOpen).setOnClickListener(this);
		findViewById(R.id.ll_openSdt).setOnClickListener(this);
		ImageView ivBack = findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		String token = SharedUtil.getString(this, Constant.TOKEN);
		// Without a stored token, login opens for result with request code 11; onActivityResult
		// then either closes this screen or goes on to the Bluetooth check.
		if (TextUtils.isEmpty(token)) {
			IntentUtil.startActivityForResult(this, LoginActivity.class, null,
					true, 11);
		} else {
			openBlueTooth();
		}
	}

	/**
	 * Builds the non-cancelable progress dialog and, as a side effect, points tvContent at its
	 * text view, so the last dialog built is the one addNumAntion updates.
	 */
	public Dialog getDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 得到加载view
		View v = inflater.inflate(R.layout.loading_dialog, null);
		tvContent = v.findViewById(R.id.tv_content);
		tvContent.setText(msg);
		// 加载布局
		LinearLayout layout = v.findViewById(R.id.dialog_view);

		// 创建自定义样式dialog
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

		// Clearing dim and blur and keeping alpha at 1.0 leaves the camera preview undimmed behind
		// the dialog.
		loadingDialog.getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
						| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 1.0f;
		window.setAttributes(lp);

		return loadingDialog;

	}

	/**
	 * Acts only when the device has Bluetooth and it is off: the layout is hidden and the system
	 * enable prompt is shown. Otherwise nothing happens here.
	 */
	private void openBlueTooth() {
		if (BluetoothManager.isBluetoothSupported()) {
			if (!BluetoothManager.isBluetoothEnabled()) {
				rlAll.setVisibility(View.GONE);
				turnOnBluetooth();
			}
		}
	}

	/**
	 * 开启手机蓝牙
	 */
	private void turnOnBluetooth() {
		Intent requestBluetoothOn = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(requestBluetoothOn, REQUEST_CODE_BLUETOOTH_ON);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login result: still no token closes the screen, a token continues to the Bluetooth
		// check.
		if (requestCode == 11) {
			String token = SharedUtil.getString(this, Constant.TOKEN);
			if (TextUtils.isEmpty(token)) {
				finish();
			} else {
				openBlueTooth();
			}
		}
		// Refusing to enable Bluetooth closes the screen with the slide animation; accepting
		// reveals the layout 500 ms later through allHandler.
		if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
			if (resultCode == RESULT_CANCELED) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else {
				allHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// Activity was paused but not stopped, so the surface still exists.
			// Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		// The beep plays only in normal ringer mode, so silent and vibrate modes get vibration
		// alone; initBeepSound does nothing when playBeep is false.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the decode handler lets initCamera create a new one on the next resume;
		// closeDriver releases the camera while the screen is hidden.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "ble")
	private void EvenbusBle(String scanResult) {
		if (scanResult != null) {
			if (scanResult.equals(mac)) {// 匹配蓝牙颠簸成功，进入开锁界面
				LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描eventbus");
				stopScan();
				addNumAntion(tvContent, 1);
				progressDialog.cancel();
				startOpenLock();
			}
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		inactivityTimer.shutdown();
		// Unbinds only once onServiceConnected has delivered a service, and nulls allHandler after
		// dropping its pending reveal.
		if (mBluetoothService != null) {
			unbindService();
		}
		if (allHandler != null) {
			allHandler.removeMessages(0);
			allHandler = null;
		}
		destroyHandler(0);
		stopScan();
		if (scanManager != null) {
			scanManager = null;
		}
		addNumAntion(tvContent, 1);
		if (byBroadFlag) {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		}
		super.onDestroy();
	}

	/**
	 * Remaining countdown ticks for the lock search, restored to 25 when the countdown expires.
	 */
	private int buleTime = 25;
	/**
	 * Each message 0 takes one tick and schedules the next a second later. Starting from 25, the
	 * 26th message finds 0, so about 25 seconds after handleDecode the search is abandoned with a
	 * failure dialog, unless destroyHandler removed the pending tick first.
	 */
	private Handler blueHandler = new Handler() {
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

	/**
	 * Handler scan result
	 * 
	 * @param result
	 */

	public void handleDecode(Result result, Bitmap barcode) {
		// Receives the decoded result. Empty text shows both a system toast and a custom toast and
		// starts nothing.
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = result.getText();
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, "Scan failed!",
					Toast.LENGTH_SHORT).show();
			ToastUtil.showCustomToast(this, "扫描失败!");
		} else {
			LogUtil.i("OkHttp", "------resultString----" + resultString);
			// Keeps only the last 10 characters as the device id, e.g. "...=0123456789" gives
			// "0123456789". Text shorter than 10 characters is kept whole.
			this.scanResult = resultString.substring(Math.max(0, resultString.length() - 10)).trim();
			LogUtil.i("OkHttp", "------scanResult----" + scanResult);
			// Countdown, percentage display, progress dialog and request start together, so the
			// 25-second countdown and the 25-second climb from 1% to 100% run side by side.
			blueHandler.sendEmptyMessage(0);
			addNumAntion(tvContent, 0);
			Commonutil.startDialog(this, progressDialog);
			getMacThread(scanResult);
		}
	}

	/**
	 * Waits for the request inside getMac on a thread of its own, then handles the reply on the
	 * main thread. A reply containing the marker text, or error 10, sends the user to login.
	 * Otherwise error picks the dialog, and only a successful reply starts the Bluetooth scan for
	 * mac.
	 */
	private void getMacThread(final String scanResult) {
		new Thread() {
			@Override
			public void run() {
				// getMac blocks on Thread.join, so it must run off the main thread; "2" and "1"
				// fill its lock_status and exception_status parameters.
				final String found = getMac(scanResult, longitude, latitude, "2", "1");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have finished while the request was pending, and the
						// reply is then dropped.
						if (isFinishing()) {
							return;
						}
						mac = found;
						if (!TextUtils.isEmpty(resultStr) && resultStr.contains("返回码")) {
							progressDialog.cancel();
							unLogin();
						} else if (error == 10) {
							progressDialog.cancel();
							unLogin();
						} else {
							LogUtil.i("OkHttp", "getThread mac--" + mac + "  resultStr---"
									+ resultStr);
							// On failure the countdown stops: 3 offers recharge, 5, 6, 8 and 9
							// open a navigating dialog, 4 prefixes its message, and other values
							// show the message. A reply that never arrived leaves error at -1 and
							// msg at its placeholder, so the last branch shows the placeholder.
							if (!macSuccess) {
								progressDialog.cancel();
								destroyHandler(0);
								if (error == 0) {
									showDialog(msg);
								} else if (error == 2) {
									showDialog(msg);
								} else if (error == 3) {
									rechargeDialog(msg);
								} else if (error == 4) {
									showDialog("使用频繁," + msg);
								} else if (error == 6) {
									showPersonDialog(msg, error);
								} else if (error == 5) {
									showPersonDialog(msg, error);
								} else if (error == 7) {
									showDialog(msg);
								} else if (error == 8) {
									showPersonDialog(msg, error);
								} else if (error == 9) {
									showPersonDialog(msg, error);
								} else {
									showDialog(msg);
								}
							} else {
								LogUtil.i("OkHttp", "mac----" + mac);
								startScan();
							}
						}
					}
				});
			}
		}.start();
	}

	// 登录失效，跳转登录界面
	private void unLogin() {
		destroyHandler(0);
		DeleteDialog deleteDialog = new DeleteDialog(this, R.style.MyDialog,
				"登录失效，请重新登录");
		deleteDialog.setOkListener(new OkClickInter() {
			@Override
			public void ok() {
				IntentUtil.startActivityForResult(MipcaActivityCapture.this,
						LoginActivity.class, null, true, 0);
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

	/**
	 * Callers pass only 5, 6, 8 or 9: 6 and 8 open MenuActivity, 5 opens NameAuthActivity and 9
	 * opens IndexActivity, each finishing this screen. Any other value leaves the button without
	 * effect.
	 */
	private void showPersonDialog(String msg, final int error) {
		AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this,
				R.style.MyDialog, "提示", msg, "确定");
		alertDialog.setCancelable(false);
		alertDialog.setOkListener(new OkClickInter() {
			@Override
			public void ok() {
				if (error == 6) {
					IntentUtil.startActivity(MipcaActivityCapture.this,
							MenuActivity.class, null, true);
					finish();
				} else if (error == 5) {
					IntentUtil.startActivity(MipcaActivityCapture.this,
							NameAuthActivity.class, null, true);
					finish();
				} else if (error == 8) {
					IntentUtil.startActivity(MipcaActivityCapture.this,
							MenuActivity.class, null, true);
					finish();
				} else if (error == 9) {
					IntentUtil.startActivity(MipcaActivityCapture.this,
							IndexActivity.class, null, true);
					finish();
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Confirming opens CarRechargeActivity and finishes; declining closes the dialog and then the
	 * screen.
	 */
	private void rechargeDialog(String msg) {
		final AlertDialog alertDialog = new AlertDialog(MipcaActivityCapture.this,
				R.style.MyDialog, "提示", "暂不充值", "去充值", msg);
		alertDialog.setCancelable(false);
		alertDialog.setOkListener(new OkClickInter() {

			@Override
			public void ok() {
				IntentUtil.startActivity(MipcaActivityCapture.this,
						CarRechargeActivity.class, null, true);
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
	 * Hands the device id, lock address, reply outcome and coordinates to OpenLockActivity with
	 * lockFrom 11, then finishes so this scanner does not stay beneath it.
	 */
	private void startOpenLock() {
		Bundle bundle = new Bundle();
		bundle.putString("DEVICEID", this.scanResult);
		bundle.putInt("TYPE", this.type);
		bundle.putString("BLEADDRESS", this.mac);
		bundle.putInt("error", this.error);
		bundle.putString("msg", this.msg);
		bundle.putDouble("longitude", this.longitude);
		bundle.putDouble("latitude", this.latitude);
		bundle.putInt("lockFrom", 11);
		IntentUtil.startActivity(MipcaActivityCapture.this,
				OpenLockActivity.class, bundle, true);
		finish();
	}

	/**
	 * Only what 0 removes anything; every caller passes 0, which stops the countdown by removing
	 * its pending tick.
	 */
	private void destroyHandler(int what) {
		if (blueHandler != null && what == 0) {
			blueHandler.removeMessages(0);
		}
	}

	/**
	 * The single button closes this screen, so any failure shown here ends the scan attempt.
	 */
	private void showDialog(String msg) {
		AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(this,
				R.style.MyDialog, "提示", msg, "关闭");
		alertDialog.setCancelable(false);
		alertDialog.setOkListener(new OkClickInter() {
			@Override
			public void ok() {
				cancleActivity();
			}

		});
		alertDialog.show();
	}

	private void cancleActivity() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Runs the request on another thread and joins it, so the caller waits for the reply. An
	 * interrupt or an unparsable reply leaves the returned address empty.
	 */
	private String getMac(String scanResult, double longitude,
			double latitude, String lock_status, String exception_status) {
		String str = "";
		String bleStr = "";
		Thread thread = new Thread(new VisitWebRunnable(scanResult, longitude,
				latitude, lock_status, exception_status));
		thread.start();
		try {
			thread.join();
			LogUtil.i("OkHttp", "getMac  resultStr----" + resultStr);
			if (resultStr != null && !resultStr.equals("")) {
				JSONObject Jobject;
				try {
					Jobject = new JSONObject(resultStr);
					// Success stores data.lock_mac; the data field holds JSON text that is parsed
					// a second time. Failure stores the reply's msg and error for getMacThread.
					if (Jobject.getBoolean("success")) {
						macSuccess = true;
						JSONObject dataObject = new JSONObject(Jobject.getString("data"));
						bleStr = dataObject.getString("lock_mac");
					} else {
						macSuccess = false;
						msg = Jobject.getString("msg");
						error = Jobject.getInt("error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		str = bleStr;
		// Only a 12-character address is reformatted; any other length, including the empty
		// result, is returned as it came.
		if (bleStr.length() == 12) {
			// 每两位插入冒号，转成标准MAC格式
			for (int i = str.length() - 2; i > 1; i -= 2) {
				// Working from the end keeps earlier indices valid. For "a1b2c3d4e5f6", i runs 10,
				// 8, 6, 4, 2 and gives "a1:b2:c3:d4:e5:f6"; the loop stops before 0, so no leading
				// colon appears.
				str = str.substring(0, i) + ":" + str.substring(i);
			}
			// Upper case matches the form BluetoothDevice.getAddress returns, which the matching
			// paths compare with equals.
			str = str.toUpperCase();
		}
		return str;
	}

	/**
	 * If openDriver throws, no decode handler is created, and nothing is decoded until the camera
	 * opens on a later resume.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag makes the camera open once per surface lifetime; surfaceDestroyed clears it.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * 打开音效
	 */
	private void initBeepSound() {
		// The player is created and prepared once, then reused for each beep. If loading the sound
		// fails it is dropped, so playBeepSoundAndVibrate stays silent.
		if (playBeep && mediaPlayer == null) {
			// The volume on STREAM_SYSTEM is not adjustable, and users found it
			// too loud,
			// so we now play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Rewinds after each beep so the next start() plays from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * 震动和声音的开启
	 */
	private void playBeepSoundAndVibrate() {
		// Sound needs both the ringer check and a prepared player; vibration lasts
		// VIBRATE_DURATION, 200 ms.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Work for getMac's worker thread; its reply lands in the outer resultStr instead of being
	 * returned.
	 */
	class VisitWebRunnable implements Runnable {

		String scanResult;
		double longitude;
		double latitude;
		String lock_status;
		String exception_status;

		VisitWebRunnable(String scanResult, double longitude, double latitude,
				String lock_status, String exception_status) {
			this.scanResult = scanResult;
			this.longitude = longitude;
			this.latitude = latitude;
			this.lock_status = lock_status;
			this.exception_status = exception_status;
		}

		@Override
		public void run() {
			ApacheHttpClientTest connect = new ApacheHttpClientTest();
			String token = SharedUtil.getString(MipcaActivityCapture.this,
					Constant.TOKEN);
			// Posts the device id with the stored token; getMac reads the returned text after
			// joining this thread.
			resultStr = connect
					.HttpPost(scanResult, token);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key stops the scans and discovery, only Back also closes the screen, and every key
		// returns false.
		stopScan();
		cancleSearch();
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 是返回键
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return false;

	}

	@Override
	public void onClick(View v) {
		// Number entry replaces this screen with BikeNumberActivity carrying the coordinates; the
		// torch button toggles the flash.
		switch (v.getId()) {
		case R.id.ll_numberOpen:
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", latitude);
			bundle.putDouble("longitude", longitude);
			IntentUtil.startActivity(MipcaActivityCapture.this,
					BikeNumberActivity.class, bundle, true);
			finish();
			break;
		case R.id.ll_openSdt:
			openLight();
			break;

		default:
			break;
		}
	}

	private void openLight() {
		// lightFlag mirrors the torch state, so each press flips between torch and off; the camera
		// is fetched again if it was not open at onCreate.
		if (camera == null) {
			camera = CameraManager.get().getCamera();
		}
		Camera.Parameters mParameters = camera.getParameters();
		if (lightFlag) {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			lightFlag = false;
		} else {
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			lightFlag = true;
		}
		camera.setParameters(mParameters);
	}

	private void startScan() {
		LogUtil.i("xiao", "----startScan");
		// The first call only binds and scanning begins in onServiceConnected; later calls reuse
		// the bound service directly.
		if (mBluetoothService == null) {
			bindService();
		} else {
			mBluetoothService.scanForMac(mac);
		}
	}

	private void startFallbackScan() {
		LogUtil.i("xiao", "----startFallbackScan");
		// initScan must run first so results reach the callbacks; onConnectFail calls it just
		// before this.
		scanManager.startScanNow();
	}

	/**
	 * Stops the bound service's scan and the library's fallback cycle scan.
	 */
	private void stopScan() {
		LogUtil.i("xiao", "----stopScan");
		if (mBluetoothService != null) {
			mBluetoothService.cancelScan();
		}
		if (scanManager != null) {
			if (scanManager.isScanning()) {
				scanManager.stopCycleScan();
			}
		}
	}

	private void bindService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if needed, and the connection arrives later in
		// onServiceConnected.
		bindService(bindIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		unbindService(mBluetoothServiceConnection);
	}

	/**
	 * The callback is set before scanForMac so the first results already reach it. A disconnect
	 * clears the reference, so the next startScan binds again.
	 */
	private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothService = ((BluetoothService.BluetoothBinder) service)
					.getService();
			mBluetoothService.setScanCallback(callback);
			mBluetoothService.scanForMac(mac);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothService = null;
		}
	};

	private BluetoothService.Callback callback = new BluetoothService.Callback() {

		@Override
		public void onStartScan() {
		}

		@Override
		public void onDisConnected() {
		}

		@Override
		public void onConnecting() {

		}

		@Override
		public void onConnectFail() {
			// After GATT is closed, the fallback cycle scan starts unless the device has Bluetooth
			// that is switched off, in which case nothing further happens.
			BleManager bleManager = new BleManager(MipcaActivityCapture.this);
			bleManager.closeBluetoothGatt();
			if (BluetoothManager.isBluetoothSupported()) {
				if (BluetoothManager.isBluetoothEnabled()) {
					stopScan();
					initScan();
					startFallbackScan();
				}
			} else {// 设备不支持蓝牙
				stopScan();
				initScan();
				startFallbackScan();
			}
		}

		@Override
		public void onServicesDiscovered() {
		}

		@Override
		public void onScanning(ScanResult result) {
			String address = result.getDevice().getAddress();
			if (address != null) {
				if (address.equals(mac)) {// 匹配蓝牙颠簸成功，进入开锁界面
					LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描 2");
					stopScan();
					addNumAntion(tvContent, 1);
					progressDialog.cancel();
					startOpenLock();
				}
			}
		}

		@Override
		public void onScanComplete() {
			stopScan();
		}
	};

	/**
	 * Sets a 1000 ms foreground pause between scan cycles and registers the callbacks; a scan
	 * failure moves on to classic discovery.
	 */
	private void initScan() {
		com.blakequ.bluetooth_manager_lib.BleManager
				.setBleParamsOptions(new BleParamsOptions.Builder()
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
				// regisBlueWays must come before startSearch because it fetches the adapter that
				// startSearch uses.
				regisBlueWays();
				startSearch();
			}

			@Override
			public void onScanResult(int callbackType, ScanResultCompat result) {
				super.onScanResult(callbackType, result);
				Log.i("OkHttp",
						"蓝牙设备地址 " + result.getLeDevice().getAddress() + " 锁的名字  "
								+ result.getScanRecord().getDeviceName()
								+ "  锁的mac" + mac);
				String address = result.getLeDevice().getAddress().trim();
				if (address != null) {
					if (address.equals(mac)) {// 匹配蓝牙颠簸成功，进入开锁界面
						LogUtil.i("OkHttp", "--------------蓝牙匹配成功，关闭扫描");
						stopScan();
						addNumAntion(tvContent, 1);
						progressDialog.cancel();
						startOpenLock();
					}
				}
			}
		});
	}

	public void addNumAntion(final TextView textView, final int what) {
		// The Handler binds to the looper of the calling thread, so textView is updated on that
		// thread while the worker thread only posts.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					textView.setText("已扫码开锁中 " + msg.obj.toString() + "%");
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				String str = null;
				int num = 0;
				// With what 0, the loop posts 1 to 100, one every 250 ms, so 100% arrives after
				// about 25 seconds. With any other what, it posts nothing and sleeps for the same
				// time. Either way the final message, whose what defaults to 0, sets the text to
				// 100%.
				for (int i = 0; i < 100; i++) {
					num++;
					str = String.valueOf(num);

					Message msg = new Message();
					msg.obj = str;
					msg.what = what;
					if (what == 0) {
						handler.sendMessage(msg);
					} else {
						handler.removeMessages(1);
					}
					try {
						sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				str = String.valueOf(100);
				Message msg = new Message();
				msg.obj = str;
				handler.sendMessage(msg);
				// Nothing is posted to this thread's own looper, so it is quit and the thread ends.
				Looper.myLooper().quit();
			}
		}.start();
	}

	private void regisBlueWays() {
		// Registers the same receiver for found-device and discovery-finished broadcasts, sets
		// byBroadFlag for onDestroy, and fetches the adapter only once.
		byBroadFlag = true;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(receiver, filter);
		IntentFilter discoveryFinishedFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, discoveryFinishedFilter);
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothManager.getBluetoothAdapter();
		} 
	}

	private void cancleSearch() {
		// Does nothing when no adapter was fetched or no discovery is running.
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
		}

	}

	/**
	 * Only ACTION_FOUND is handled. A matching address cancels the progress dialog, whose listener
	 * stops the scans and discovery, and then opens the lock screen.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String addresss = device.getAddress();
				LogUtil.i("OkHttp", "---备用 ------------ 蓝牙name --- " + device.getName()
						+ "  scanResult --- " + scanResult + " address--"
						+ addresss + "  mac---" + mac);
				if (addresss.equals(mac)) {// 匹配蓝牙颠簸成功，进入开锁界面
					LogUtil.i("OkHttp", "--------------备用 蓝牙匹配成功，关闭扫描");
					progressDialog.cancel();
					startOpenLock();
				}
			}
		}
	};

	private void startSearch() {
		// Needs mBluetoothAdapter set by regisBlueWays; a discovery already running is left as it
		// is.
		if (!mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.startDiscovery();
		}
	}
}
