/*
 * Drives a Bluetooth LE lock from an Android app. It finds one lock by MAC address, connects over
 * GATT and fetches a session token, then sends AES-encrypted 16-byte command frames and reports
 * each outcome as an integer status to an OnBleStatusCallback. All state lives in one singleton
 * plus static fields, so init must run first and scanTheOneBle must come before the lock commands.
 * Control passes from a scan callback to connectGatt, then through MyBluetoothGattCallback:
 * service discovery, enabling notifications, the token request, and a notification-driven state
 * machine keyed on currOption that expects an acknowledgment frame before each result frame.
 * sendSpecificData adds a delayed write, write retries and a five-second response watcher, while a
 * connect deadline on the Handler reports failure with a reason in currDiconnetInfo.
 */
package com.solneren.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleLockUtil {
    /**
     * Receives the status codes this class reports; the OP_STATUS_* constants below are the values
     * passed. Results chosen in dealResultOp arrive on the Handler's thread, while search success
     * is reported straight from the scan callback.
     */
    public interface OnBleStatusCallback {

        void statusChanged(int code);
    }

    /**
     * Codes for the operation in flight, kept in currOption. OP_FREE means none is pending, so an
     * incoming notification is then treated as data the lock sent on its own. OP_GET_TOKEN is set
     * only after notifications have been enabled.
     */
    private static final int OP_GET_TOKEN = -1;
    private static final int OP_FREE = 0;
    private static final int OP_OPNELOCK = 1;
    private static final int OP_COLSELOCK = 2;
    private static final int OP_CHECKPOWER = 3;
    private static final int OP_CHECKSTATUS = 4;
    private static final int OP_CHANGEPWD = 5;
    private static final int OP_CHANGEKEY = 6;
    private static final int OP_RESETLOCK = 7;

    /**
     * Status codes passed to OnBleStatusCallback.statusChanged; each operation has a success and
     * failure pair, and dealResultOp picks between them with its isSuccess flag.
     */
    public static final int OP_STATUS_ABORD = -2;
    public static final int OP_STATUS_RECONNECT = -1;
    public static final int OP_STATUS_SEARCH_OK = 0;
    public static final int OP_STATUS_CONNECT_OK = 1;
    public static final int OP_STATUS_CONNECT_FAIL = 2;
    public static final int OP_STATUS_TOKEN_ERRO = 3;
    public static final int OP_STATUS_OPENLOCK_OK = 4;
    public static final int OP_STATUS_OPENLOCK_FAIL = 5;
    public static final int OP_STATUS_CLOSELOCK_OK = 6;
    public static final int OP_STATUS_CLOSELOCK_FAIL = 7;
    public static final int OP_STATUS_CHECKPOWER_OK = 8;
    public static final int OP_STATUS_CHECKPOWER_FAIL = 9;
    public static final int OP_STATUS_CHECKSTATUS_OK = 10;
    public static final int OP_STATUS_CHECKSTATUS_FAIL = 11;
    public static final int OP_STATUS_CHANGEPWD_OK = 12;
    public static final int OP_STATUS_CHANGEPWD_FAIL = 13;
    public static final int OP_STATUS_CHANGEKEY_OK = 14;
    public static final int OP_STATUS_CHANGEKEY_FAIL = 15;
    public static final int OP_STATUS_RESETLOCK_OK = 16;
    public static final int OP_STATUS_RESETLOCK_FAIL = 17;
    public static final int OP_STATUS_PRECHENGE_PWD = 18;
    public static final int OP_STATUS_PRECHENGE_KEY = 19;
    public static final int OP_STATUS_HEARTBEAT_OK = 20;
    public static final int OP_STATUS_HEARTBEAT_BLE_CONNECTING = 21;
    public static final int OP_STATUS_HEARTBEAT_FAIL = 22;


    private static final String TAG = "coolqilock";
    /**
     * The UUID of the lock's service
     */
    public static final UUID bltServerUUID = UUID
            .fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /**
     * The UUID of the lock's notification characteristic
     */
    public static final UUID readDataUUID = UUID
            .fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * The configuration bytes used for getting device's notification
     * characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The UUID of the lock's write characteristic
     */
    public static final UUID writeDataUUID = UUID
            .fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /**
     * Created once by init and reused by later init calls; the static commands other than openLock
     * use it without a null check, so init must come first.
     */
    private static BleLockUtil instance;
    // factory default password of the lock, fill in
    public static final byte[] INIT_PWD = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // factory default key of the lock, fill in
    public static final byte[] INIT_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * GATT handle for the live connection, set only in onServicesDiscovered after a successful
     * discovery and cleared on disconnect, in scanTheOneBle and in dealBleClose; every send method
     * writes through it.
     */
    public static BluetoothGatt mGattPeripheral = null;
    /**
     * True from the moment sendSpecificData queues a command until dealResultOp or a received
     * token clears it; the response watcher polls it every 50 ms and the connect deadline reads it
     * to report a command that got no answer.
     */
    private static volatile boolean isTimeout = false;
    /**
     * Read by the GATT callback to decide how to parse each notification and by dealResultOp to
     * pick the status; set by the public commands and reset to OP_FREE once a result is
     * dispatched. It is touched from the Handler thread, GATT callback threads and the retry
     * threads.
     */
    private volatile int currOption;

    /**
     * Set true only when the legacy scan falls back to getRemoteDevice after ten seconds; the
     * Lollipop deadline prefixes its failure text with it.
     */
    public static boolean isGetRemoteDevice = false;
    /**
     * True while the Lollipop scanner path is in use and false for the legacy scan; used only to
     * prefix the failure text.
     */
    public static boolean isUp5_0 = false;

    BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Mirrors the link state seen in onConnectionStateChange and is also cleared by dealBleClose
     * and by the legacy scan match.
     */
    private static volatile boolean isInitConnected = false;
    /**
     * Milliseconds from the start of a scan until the connect deadline fires; init rejects zero or
     * negative values.
     */
    private static int max_connect_time;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice = null;
    private BluetoothGattCharacteristic writeCharacteristic;
    private MyBluetoothGattCallback mGattCallback;
    private Handler mHandler;
    private OnBleStatusCallback mBleStatusListenner;
    /**
     * Four bytes from the lock's token reply. Null until getToken accepts a reply, and every
     * command builder except the token request writes nothing while it is null.
     */
    private byte[] token;
    /**
     * AES key used for every frame in both directions. Starts as INIT_KEY on init, can be replaced
     * by loadLockSetting or the static sendGetTokenData, and becomes newKey only after the lock
     * confirms a key change.
     */
    private byte key[];
    /**
     * Six-byte password copied into open and change-password frames; replaced by newPwd only after
     * the lock confirms the change.
     */
    private byte password[];
    private boolean isReset2InitSetting;
    /**
     * The pending connect deadline; each scan removes the previous one before posting its own, so
     * only one is live.
     */
    Runnable connectTimeoutRunable;
    private SharedPreferences sharePre;
    private Context mContext;

    private static volatile int retryWriteTime = 0;
    private static volatile int retryReadTime = 0;
    /**
     * Plaintext of the last frame written; isSendDataSucess compares its first two bytes with the
     * acknowledgment.
     */
    private byte currSendData[];
    /**
     * The key being installed, produced by creatKey when the first key frame is built and copied
     * into key by dealResultOp on success; init clears it.
     */
    private static byte[] newKey;
    /**
     * Null between the first and second change-password frames, which is how the GATT callback
     * tells the two steps apart; on a successful result it becomes password.
     */
    private static byte[] newPwd;
    /**
     * True after the first half of a new key is sent and false after the second half; the GATT
     * callback reads it on the following acknowledgment.
     */
    private static boolean changKeyFirst = false;
    /**
     * When true, the change methods install INIT_PWD or INIT_KEY instead of random bytes.
     */
    private boolean isPwdRest = false;
    private boolean isKeyRest = false;
    private boolean isLoadPreKey = false;
    private boolean isLoadPrePwd = false;
    /**
     * Address of the lock being connected; loadLockSetting refuses settings for any other address,
     * and a disconnect with status 133 or 62 rescans it.
     */
    public static String theMacAddress;
    /**
     * Comma-separated decimal byte string set by changeKey(String); while non-null creatKey uses
     * it ahead of the reset or random key, until init clears it.
     */
    private static String theWillingKey;
    /**
     * Results published for callers: battery from the power reply, lockVersion from the token
     * reply, isLockOpen from the status reply.
     */
    public static int battery;
    public static String lockVersion;
    public static boolean isLockOpen;

    /**
     * Counter shared by both five-second discovery scans, so running them at the same time mixes
     * their counts.
     */
    private static int scanedCount = 0;
    /**
     * Reason text set just before a CONNECT_FAIL report so the listener can read why; the deadline
     * sets it to null when it finds no unfinished stage.
     */
    public static String currDiconnetInfo;

    private BleLockUtil() {
    }

    // init ================================================
    public static void init(Context ctx, Handler mHandler, OnBleStatusCallback onBleStatusListenner, SharedPreferences sharePre, boolean isReset2InitSetting, int maxConnectTime) {
        // Clears the per-connection statics before validating maxConnectTime, so an invalid value
        // still wipes them before the IllegalArgumentException.
        isLockOpen = false;
        theMacAddress = null;
        theWillingKey = null;
        newPwd = null;
        newKey = null;
        max_connect_time = maxConnectTime;
        retryReadTime = 0;
        retryWriteTime = 0;
        if (maxConnectTime <= 0) {
            throw new IllegalArgumentException("最大连接时间不合法!!!");
        }

        // The singleton survives later init calls and its fields below are overwritten each time,
        // which also puts key and password back to the defaults, so loadLockSetting must follow
        // init.
        if (instance == null) {
            instance = new BleLockUtil();
        }

        instance.sharePre = sharePre;
        instance.isReset2InitSetting = isReset2InitSetting;
        instance.key = INIT_KEY;
        instance.password = INIT_PWD;

        // Only the first Handler passed is kept; a later init with another Handler leaves the
        // original in place.
        if (instance.mHandler == null) {
            instance.mHandler = mHandler;
        }

        instance.mBleStatusListenner = onBleStatusListenner;
        instance.mContext = ctx;
        // The adapter-state receiver is created and registered once, on the first context passed,
        // because the static field stays set afterwards.
        if (bleBroadcastRec == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bleBroadcastRec = new BleBroadCastRec();
            ctx.registerReceiver(bleBroadcastRec, intentFilter);
        }
    }

    /**
     * Applies a stored password and key for the current lock, for example "newPwd":"1,2,3,4,5,6"
     * sets password to those six bytes. A null setting changes nothing and returns true; a
     * mismatched address throws.
     */
    public static boolean loadLockSetting(JSONObject lockSetting) throws JSONException {
        Log.i(TAG, "loadLockSetting is:" + (lockSetting != null ? lockSetting.optString("macAddr") : null));
        if (lockSetting != null) {
            String macAddr = lockSetting.optString("macAddr");
            // The address must equal theMacAddress exactly, case included, so scanTheOneBle must
            // have set it; optString gives an empty string for a missing key, which fails this
            // check.
            if (macAddr == null || !macAddr.equals(theMacAddress)) {
                throw new IllegalArgumentException("mac address 非法!");
            }

            if (lockSetting.has("newPwd")) {
                instance.password = getByte4Str(lockSetting.getString("newPwd"));
            }

            if (lockSetting.has("newKey")) {
                instance.key = getByte4Str(lockSetting.getString("newKey"));
            }
        }

        return true;
    }


    //scan===============================
    public static void scanTheOneBle(String macAddr) {
        // Tears down any existing GATT link before the new scan so the old connection stops
        // delivering callbacks.
        if (mGattPeripheral != null) {
            mGattPeripheral.disconnect();
            mGattPeripheral.close();
            mGattPeripheral = null;
        }

        // Stored before scanning so loadLockSetting and a later rescan after disconnect compare
        // against it.
        theMacAddress = macAddr;
        instance.initBleAndScan(theMacAddress);
    }

    /**
     * A null address returns silently. A missing or disabled adapter only posts a toast through
     * the Handler and starts no scan. A fresh MyBluetoothGattCallback per scan resets its
     * acknowledgment flag.
     */
    private void initBleAndScan(final String macAdress) {
        if (macAdress == null) {
            return;
        }

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "请先打开蓝牙!", Toast.LENGTH_LONG).show();
                }
            });

            return;
        }

        mGattCallback = new MyBluetoothGattCallback();
        scanLeDevice(macAdress);
    }

    /**
     * Lollipop scanner variant of scanLeDevice. A ScanFilter on the address narrows results, and
     * the first result whose advertisement has 1 at byte 5 and 2 at byte 6 stops the scan and
     * connects directly. The address is upper-cased because ScanFilter.Builder.setDeviceAddress
     * rejects lower-case addresses. It resets device, token and version but not battery.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void scanLeDeviceNew(String macAddr) {
        isUp5_0 = true;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        final List<ScanFilter> scanFilters = new ArrayList<>();
        final String macAdress = macAddr.toUpperCase();
        scanFilters.add(new ScanFilter.Builder().setDeviceAddress(macAdress).build());
        ScanSettings scanSettings = new ScanSettings.Builder().build();
        isTimeout = false;
        mDevice = null;
        token = null;
        lockVersion = null;

        final long scanStartTime = System.currentTimeMillis();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // mDevice stays set after the first match, so later results delivered before
                // stopScan takes effect are ignored.
                if (mDevice == null) {
                    BluetoothDevice device = result.getDevice();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    if (scanRecord[5] == 1 && scanRecord[6] == 2) {
                        mBluetoothLeScanner.stopScan(this);
                        mDevice = device;
                        mDevice.connectGatt(mContext, false, mGattCallback);

                        theMacAddress = macAdress;
                        isGetRemoteDevice = false;
                        mBleStatusListenner.statusChanged(OP_STATUS_SEARCH_OK);
                        Log.e(TAG, "SCAN_MAC ADDR TIME IS(>5.0):" + (System.currentTimeMillis() - scanStartTime));
                    }
                }
            }
        };

        //防止连接设备过程中出现超时
        if (connectTimeoutRunable != null) {
            mHandler.removeCallbacks(connectTimeoutRunable);
            connectTimeoutRunable = null;
        }

        // Fires once, max_connect_time ms after the scan starts, whether or not the connection
        // succeeded. It reports CONNECT_FAIL only for the first unfinished stage, checked in
        // order: no device, no token, an unanswered command. Example: with 15000 ms, a token
        // received at 3 s and no command pending, it reports nothing and just stops the scan.
        connectTimeoutRunable = new Runnable() {
            @Override
            public void run() {
                currDiconnetInfo = null;
                if (mDevice == null) {
                    //连接失败,未扫描到该mac地址的锁
                    currDiconnetInfo = "连接失败,未扫描到该mac地址的锁1003";
                } else if (token == null) {
                    //获取token超时
                    currDiconnetInfo = "连接失败，获取token超时1005";
                } else if (isTimeout) {
                    //发送指令,设备返回相应超时
                    currDiconnetInfo = "发送指令,设备返回相应超时...currOp=" + currOption + ", currSendData:" + currSendData + "1006";
                }

                if (currDiconnetInfo != null) {
                    // The prefixes record which scan path produced the failure.
                    if (isGetRemoteDevice) {
                        currDiconnetInfo = "isGetRemoteDevice" + currDiconnetInfo;

                    }
                    if (isUp5_0) {
                        currDiconnetInfo = " 5.0以上版本" + currDiconnetInfo;
                    }
                    mBleStatusListenner.statusChanged(OP_STATUS_CONNECT_FAIL);
                }

                mBluetoothLeScanner.stopScan(scanCallback);
            }
        };
        mHandler.postDelayed(connectTimeoutRunable, max_connect_time);
        mBluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Legacy scan: each advertisement is checked for 1 at byte 5 and 2 at byte 6, and the address
     * is compared without regard to case. It also resets battery, which the Lollipop variant
     * leaves alone.
     */
    private void scanLeDevice(final String macAdress) {
        theMacAddress = macAdress;
        isUp5_0 = false;
        isTimeout = false;
        mDevice = null;
        token = null;
        lockVersion = null;
        battery = 0;
        final long scanStartTime = System.currentTimeMillis();
        final BleConnectionCompat bleCC = new BleConnectionCompat(mContext);

        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    // Set once the fallback has fired, so the normal match path cannot connect a
                    // second time.
                    private boolean isGetRemote = false;

                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // Once a device is assigned, later callbacks only stop the scan again.
                        if (mDevice != null) {
                            mBluetoothAdapter.stopLeScan(this);
                        } else {
                            String macAddr = device.getAddress();
                            if (scanRecord[5] == 1 && scanRecord[6] == 2) {
                                if (!isGetRemote && macAddr.equalsIgnoreCase(macAdress)) {
                                    Log.e(TAG, "before!!!-----scan====");
                                    mBluetoothAdapter.stopLeScan
                                            (this);
                                    // The device lookup and connectGatt run on the Handler thread,
                                    // so mDevice stays null until this runnable runs.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDevice = mBluetoothAdapter.getRemoteDevice(macAdress);
                                            mDevice.connectGatt(mContext, false, mGattCallback);
                                        }
                                    });

                                    Log.i(TAG, "...scan====mDevice.connectGatt(mContext, false, mGattCallback)...");
                                    isGetRemoteDevice = false;
                                    mBleStatusListenner.statusChanged(OP_STATUS_SEARCH_OK);
                                    Log.e(TAG, "SCAN_MAC ADDR TIME IS:" + (System.currentTimeMillis() - scanStartTime));

                                    isInitConnected = false;
                                }
                            }

                            //10s后还没有设备，直接连接
                            if (System.currentTimeMillis() - scanStartTime > 10000 && mDevice == null) {
                                isGetRemote = true;
                                mDevice = mBluetoothAdapter.getRemoteDevice(macAdress);
                                mBluetoothAdapter.stopLeScan(this);
                                bleCC.connectGatt(mDevice, false, mGattCallback);
                                Log.e(TAG, "...getRemoteDevice -bleCC.connectGatt(mDevice, false, mGattCallback)...");
                                isGetRemoteDevice = true;
                                mBleStatusListenner.statusChanged(OP_STATUS_SEARCH_OK);
                            }
                        }
                    }
                };

        // Scanning starts before the deadline is posted; the deadline below stops this same
        // callback.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        //防止连接设备过程中出现超时
        if (connectTimeoutRunable != null) {
            mHandler.removeCallbacks(connectTimeoutRunable);
            connectTimeoutRunable = null;
        }

        // Same stage checks as the Lollipop variant, without prefixes; the scan is stopped whether
        // or not a failure is reported.
        connectTimeoutRunable = new Runnable() {
            @Override
            public void run() {
                currDiconnetInfo = null;
                if (mDevice == null) {
                    //连接失败,未扫描到该mac地址的锁
                    currDiconnetInfo = "连接失败,未扫描到该mac地址的锁1003";
                } else if (token == null) {
                    //获取token超时
                    currDiconnetInfo = "连接失败，获取token超时1005";
                } else if (isTimeout) {
                    //发送指令,设备返回相应超时
                    currDiconnetInfo = "发送指令,设备返回相应超时...currOp=" + currOption + ", currSendData:" + currSendData + "1006";
                }

                if (currDiconnetInfo != null) {
                    mBleStatusListenner.statusChanged(OP_STATUS_CONNECT_FAIL);
                }
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        };
        mHandler.postDelayed(connectTimeoutRunable, max_connect_time);
    }

    //===========================================================
    public static boolean isBleConnected() {
        // True only when every piece of the connection exists and BluetoothManager still reports
        // the device connected on the GATT profile; a disconnect clears mGattPeripheral, so this
        // turns false at once.
        return instance != null && mGattPeripheral != null && instance.mDevice != null
                && instance.mBluetoothManager != null && instance.mBluetoothManager.getConnectionState(instance.mDevice, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * The only command that tolerates a missing instance. Like the others it just sets currOption
     * and queues the send; the result arrives later as OPENLOCK_OK or OPENLOCK_FAIL.
     */
    public static void openLock() {
        if (instance != null) {
            instance.currOption = OP_OPNELOCK;
            instance.sendSpecificData();
        }
    }

    /**
     * With isRestSet true and the password already equal to INIT_PWD, nothing is sent and
     * CHANGEPWD_OK is reported at once. Otherwise two frames are exchanged and isPwdRest decides
     * whether creatPassword yields INIT_PWD or six random bytes.
     */
    public static void changePassword(boolean isRestSet) {
        instance.isPwdRest = isRestSet;
        instance.currOption = OP_CHANGEPWD;
        if (isBytesEq(instance.password, INIT_PWD) && isRestSet) {
            newPwd = INIT_PWD;
            instance.dealResultOp(true);
        } else {
            instance.sendSpecificData();
        }
    }

    /**
     * Same shortcut for the key: resetting a key that already equals INIT_KEY reports CHANGEKEY_OK
     * without any write. Otherwise creatKey builds the new 16-byte key, which is sent in two
     * halves.
     */
    public static void changeKey(boolean isRestSet) {
        instance.isKeyRest = isRestSet;
        instance.currOption = OP_CHANGEKEY;
        if (isBytesEq(instance.key, INIT_KEY) && isRestSet) {
            newKey = INIT_KEY;
            instance.dealResultOp(true);
        } else {
            instance.sendSpecificData();
        }
    }

    // change the key to the given comma-separated byte string
    public static void changeKey(String theWillingKey_) {
        // The string stays in the static theWillingKey, so later key changes keep installing it
        // until init clears it; creatKey checks it before isKeyRest.
        theWillingKey = theWillingKey_;
        instance.currOption = OP_CHANGEKEY;
        instance.sendSpecificData();
    }

    /**
     * The result is reported as RESETLOCK_OK or RESETLOCK_FAIL.
     */
    public static void resetLock() {
        instance.currOption = OP_RESETLOCK;
        instance.sendSpecificData();
    }

    /**
     * On success the reply's state is stored in isLockOpen before CHECKSTATUS_OK is reported.
     */
    public static void checkLockStatus() {
        instance.currOption = OP_CHECKSTATUS;
        instance.sendSpecificData();
    }

    /**
     * On success the reply's level is stored in battery and posted on EventBus before
     * CHECKPOWER_OK is reported.
     */
    public static void checkLockPower() {
        instance.currOption = OP_CHECKPOWER;
        instance.sendSpecificData();
    }

    /**
     * Clears the retry counters and isTimeout on the calling thread, which makes the response
     * watcher exit at its next check; the status is then chosen on the Handler thread. Only
     * success promotes newPwd or newKey, so a failed change keeps encrypting with the old key.
     * With currOption OP_FREE or OP_GET_TOKEN no branch matches and nothing is reported.
     */
    private void dealResultOp(final boolean isSuccess) {
        retryWriteTime = 0;
        retryReadTime = 0;
        isTimeout = false;

        Log.i(TAG, "currOption:" + currOption + ", isSuccess:" + isSuccess);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currOption == OP_OPNELOCK) {
                    currOption = OP_FREE;
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_OPENLOCK_OK : OP_STATUS_OPENLOCK_FAIL);
                } else if (currOption == OP_COLSELOCK) {
                    currOption = OP_FREE;
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_CLOSELOCK_OK : OP_STATUS_CLOSELOCK_FAIL);
                } else if (currOption == OP_CHECKPOWER) {
                    currOption = OP_FREE;
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_CHECKPOWER_OK : OP_STATUS_CHECKPOWER_FAIL);
                } else if (currOption == OP_CHECKSTATUS) {
                    currOption = OP_FREE;
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_CHECKSTATUS_OK : OP_STATUS_CHECKSTATUS_FAIL);
                } else if (currOption == OP_RESETLOCK) {
                    currOption = OP_FREE;
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_RESETLOCK_OK : OP_STATUS_RESETLOCK_FAIL);
                } else if (currOption == OP_CHANGEPWD) {
                    currOption = OP_FREE;
                    if (isSuccess) {
                        password = newPwd;
                    }
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_CHANGEPWD_OK : OP_STATUS_CHANGEPWD_FAIL);
                } else if (currOption == OP_CHANGEKEY) {
                    currOption = OP_FREE;
                    if (isSuccess) {
                        key = newKey;
                    }
                    mBleStatusListenner.statusChanged(isSuccess ? OP_STATUS_CHANGEKEY_OK : OP_STATUS_CHANGEKEY_FAIL);
                }
            }
        });
    }

    /**
     * Writes the frame for currOption immediately, with no delay, no check of the write result, no
     * isTimeout flag and no response watcher.
     */
    private void sendSpecDataNotDelay() {
        if (currOption == OP_GET_TOKEN) {
            sendGetTokenData(mGattPeripheral);
        } else if (currOption == OP_OPNELOCK) {
            sendOpenLockData(mGattPeripheral);
        } else if (currOption == OP_CHECKPOWER) {
            sendCheckPowerData(mGattPeripheral);
        } else if (currOption == OP_CHECKSTATUS) {
            sendCheckStatusData(mGattPeripheral);
        } else if (currOption == OP_RESETLOCK) {
            sendRestLock(mGattPeripheral);
        } else if (currOption == OP_CHANGEPWD) {
            sendChangPwdData(mGattPeripheral, true);
        } else if (currOption == OP_CHANGEKEY) {
            sendChangKeyData(mGattPeripheral, true);
        }
    }

    /**
     * Marks a command pending, then 200 ms later writes the frame for currOption on the Handler
     * thread. A refused write is retried after about 300 ms on a worker thread while
     * retryWriteTime is below 3, so at most four writes happen before failure. An accepted write
     * starts a watcher that polls every 50 ms for 100 rounds, about 5 s, and resends up to three
     * times before reporting failure.
     */
    private void sendSpecificData() {
        isTimeout = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //** 写指令====
                boolean isWriteCharacteristicOk = true;
                final long currSendTime = System.currentTimeMillis();
                if (currOption == OP_GET_TOKEN) {
                    isWriteCharacteristicOk = sendGetTokenData(mGattPeripheral);
                } else if (currOption == OP_OPNELOCK) {
                    isWriteCharacteristicOk = sendOpenLockData(mGattPeripheral);
                } else if (currOption == OP_CHECKPOWER) {
                    isWriteCharacteristicOk = sendCheckPowerData(mGattPeripheral);
                } else if (currOption == OP_CHECKSTATUS) {
                    isWriteCharacteristicOk = sendCheckStatusData(mGattPeripheral);
                } else if (currOption == OP_RESETLOCK) {
                    isWriteCharacteristicOk = sendRestLock(mGattPeripheral);
                } else if (currOption == OP_CHANGEPWD) {
                    sendChangPwdData(mGattPeripheral, true);
                } else if (currOption == OP_CHANGEKEY) {
                    sendChangKeyData(mGattPeripheral, true);
                }

                Log.w(TAG, "isWriteCharacteristicOk:" + isWriteCharacteristicOk);

                // retryWriteTime values 0, 1 and 2 each allow one more try; at 3 the failure
                // branch runs.
                if (!isWriteCharacteristicOk && retryWriteTime < 3) {
                    Log.e(TAG, "aaaa retry!!!!!!...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 15; i++) {
                                try {
                                    Thread.sleep(20);//预留给系统出现卡顿
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            retryWriteTime++;
                            sendSpecificData();
                        }
                    }).start();
                } else if (!isWriteCharacteristicOk) {//已经尝试了3次
                    dealResultOp(false);
                } else {// **写指令成功 读返回数据====
                    //*****读指令 不成功,再次发送写，指令======================
                    new Thread(new Runnable() {
                        int timeCount = 0;

                        @Override
                        public void run() {
                            //重试机制,等待 5s 然后进行重试
                            int currOp = currOption;
                            while (timeCount++ < 100) {
                                if (!isTimeout || currOp != currOption) { //不超时或者不执行此操作 结束
                                    return;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!isTimeout || currOp != currOption) 	//不超时或者不执行此操作 结束
                                    return;
                            }

                            // A still-pending command is resent, unless currOption has fallen back
                            // to OP_FREE, in which case the pending flag is just cleared.
                            // retryReadTime counts 1, 2, 3 across resends, so the fourth silent
                            // window reports failure.
                            if (isTimeout && retryReadTime < 3) {
                                if (currOption == OP_FREE) {
                                    isTimeout = false;
                                    retryReadTime = 0;
                                } else {
                                    Log.e(TAG, "bbbb retry~~~~~~~ currOp:" + currOption);
                                    retryReadTime++;
                                    sendSpecificData();
                                }
                            } else {
                                dealResultOp(false);
                            }
                        }
                    }).start();
                }

            }
        }, 200); //延迟 200ms
    }

    /**
     * Enabling notifications takes two steps: the local setCharacteristicNotification, then
     * writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor on the lock. The
     * write characteristic is cached here for all later sends, and the finished descriptor write
     * triggers the token request in onDescriptorWrite. A missing service makes getService return
     * null and this throws.
     */
    private void handshakeRrigger() {
        //* 获取服务 打开notifaction 获取写uuid
        Log.d("...", "handshakeRrigger: "+readDataUUID);
        BluetoothGattService service = mGattPeripheral.getService(bltServerUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(readDataUUID);
        writeCharacteristic = service.getCharacteristic(writeDataUUID);

        mGattPeripheral.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGattPeripheral.writeDescriptor(descriptor);
    }

    /**
     * The token request carries no token or password and is encrypted with the current key.
     * Returns false when encryption fails or the write is refused, which drives the write retry in
     * sendSpecificData.
     */
    private boolean sendGetTokenData(BluetoothGatt gattPeripheral) {//-1
        boolean result = false;
        byte[] gettoken = new byte[]{0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        currSendData = gettoken;
        byte[] miwen = Encrypt(gettoken, key);
        if (miwen != null) {
            writeCharacteristic.setValue(miwen);
            result = gattPeripheral.writeCharacteristic(writeCharacteristic);
        }
        return result;
    }

    /**
     * Replaces the instance key and writes the token request at once, bypassing currOption, the
     * 200 ms delay, the retries and the watcher. The reply is still handled by the token branch of
     * the GATT callback while token is null. Requires discovered services so writeCharacteristic
     * is set.
     */
    public static void sendGetTokenData(byte[] key) {//-1

        instance.key = key;
        byte[] gettoken = new byte[]{0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        instance.currSendData = gettoken;
        byte[] miwen = instance.Encrypt(gettoken, key);
        if (miwen != null) {
            instance.writeCharacteristic.setValue(miwen);
            mGattPeripheral.writeCharacteristic(instance.writeCharacteristic);
        }
    }

    /**
     * Decrypts the first 16 bytes of the notification and accepts it only when the plaintext is 16
     * bytes starting with 0x06, 0x02. Bytes 3 to 6 become the token and bytes 8 and 9 the version,
     * e.g. 1 and 4 give "1.4". Any other frame leaves token null, so the callback keeps treating
     * notifications as token traffic. A notification shorter than 16 bytes makes arraycopy throw.
     */
    private void getToken(BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        byte[] x = new byte[16];
        System.arraycopy(values, 0, x, 0, 16);
        byte[] mingwen = Decrypt(x, key);

        if (mingwen != null && mingwen.length == 16 && mingwen[0] == 0x06 && mingwen[1] == 0x02) {
            token = new byte[4];
            token[0] = mingwen[3];
            token[1] = mingwen[4];
            token[2] = mingwen[5];
            token[3] = mingwen[6];

            lockVersion = mingwen[8] + "." + mingwen[9];
        }
    }

    /**
     * Token goes into bytes 4 to 7. Without a token nothing is written and false is returned,
     * which sendSpecificData treats as a refused write.
     */
    private boolean sendRestLock(BluetoothGatt gattPeripheral) {
        boolean result = false;
        if (token != null) {
            byte[] resetLock = new byte[]{0x05, 0x0c, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
            currSendData = resetLock;
            byte[] miwen = Encrypt(resetLock, key);
            if (miwen != null) {
                writeCharacteristic.setValue(miwen);
                result = gattPeripheral.writeCharacteristic(writeCharacteristic);
            }
        }

        return result;
    }

    /**
     * The password is copied from byte 3 and the token sits at bytes 9 to 12, so the password must
     * be exactly 6 bytes: a longer one overwrites the token and one over 13 bytes makes arraycopy
     * throw.
     */
    private boolean sendOpenLockData(BluetoothGatt gattPeripheral) {
        boolean result = false;
        if (token != null) {
            byte[] openLock = new byte[]{0x05, 0x01, 0x06, 0, 0, 0, 0, 0, 0, token[0], token[1], token[2], token[3], 0, 0, 0};

            System.arraycopy(password, 0, openLock, 3, password.length);
            currSendData = openLock;

            byte[] miwen = Encrypt(openLock, key);
            Log.d("...", "sendOpenLockData: "+openLock+"==="+currSendData+"==="+password+"==="+key+"==="+miwen);
            if (miwen != null) {
                writeCharacteristic.setValue(miwen);
                result = gattPeripheral.writeCharacteristic(writeCharacteristic);
            }
        }

        return result;
    }

    /**
     * Token in bytes 4 to 7; each encrypted byte is logged before the write.
     */
    private boolean sendCheckPowerData(BluetoothGatt gattPeripheral) {//3
        boolean result = false;
        if (token != null) {
            byte[] checkPower = new byte[]{0x02, 0x01, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
            currSendData = checkPower;
            byte[] miwen = Encrypt(checkPower, key);
            if (miwen != null) {
                writeCharacteristic.setValue(miwen);
                for (int i = 0; i < miwen.length; i++) {
                    Log.e(TAG, "发送检测电量" + miwen[i]);
                }
                result = gattPeripheral.writeCharacteristic(writeCharacteristic);
            }
        }

        return result;
    }

    /**
     * Same layout as the power check with a different header.
     */
    private boolean sendCheckStatusData(BluetoothGatt gattPeripheral) {//4
        boolean result = false;
        if (token != null) {
            byte[] checkStatus = new byte[]{0x05, 0x0e, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};//锁状态
            currSendData = checkStatus;
            byte[] miwen = Encrypt(checkStatus, key);
            if (miwen != null) {
                writeCharacteristic.setValue(miwen);
                Log.e(TAG, "发送指令,获取锁状态");
                result = gattPeripheral.writeCharacteristic(writeCharacteristic);
            }
        }

        return result;
    }

    /**
     * The first step (isFirt true) clears newPwd and sends the current password, with the token at
     * bytes 9 to 12. The second step runs only while newPwd is null: it generates newPwd, reports
     * PRECHENGE_PWD, and sends the new password in the same layout. A repeat acknowledgment
     * therefore cannot generate a second password.
     */
    private void sendChangPwdData(BluetoothGatt gattPeripheral, boolean isFirt) {
        if (token != null && (isFirt || newPwd == null)) {
            if (isFirt) {
                newPwd = null;
                byte[] changpwd = new byte[]{0x05, 0x03, 0x06, 0, 0, 0, 0, 0, 0, token[0], token[1], token[2], token[3], 0, 0, 0};//重置密码
                System.arraycopy(password, 0, changpwd, 3, password.length);
                currSendData = changpwd;
                byte[] miwen = Encrypt(changpwd, key);
                if (miwen != null) {
                    writeCharacteristic.setValue(miwen);
                    gattPeripheral.writeCharacteristic(writeCharacteristic);
                }
            } else {
                byte[] changpwd = new byte[]{0x05, 0x04, 0x06, 0, 0, 0, 0, 0, 0, token[0], token[1], token[2], token[3], 0, 0, 0};//修改密码
                newPwd = creatPassword();

                instance.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        instance.mBleStatusListenner.statusChanged(OP_STATUS_PRECHENGE_PWD);
                    }
                });

                System.arraycopy(newPwd, 0, changpwd, 3, newPwd.length);
                currSendData = changpwd;
                byte[] miwen = Encrypt(changpwd, key);
                if (miwen != null) {
                    writeCharacteristic.setValue(miwen);
                    gattPeripheral.writeCharacteristic(writeCharacteristic);
                }
            }
        }
    }

    /**
     * A 16-byte key goes out in two frames: the first carries bytes 0 to 7 of a newly generated
     * newKey and the second bytes 8 to 15, each at frame byte 3 with the token at bytes 11 to 14.
     * Both use the old key, which stays in use until dealResultOp confirms the change.
     * PRECHENGE_KEY is reported when the key is generated.
     */
    private void sendChangKeyData(BluetoothGatt gattPeripheral, boolean isFirst) {
        if (token != null) {
            //* 生成新的key
            if (isFirst) {
                byte[] changkey = new byte[]{0x07, 0x01, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, token[0], token[1], token[2], token[3], 0};//密锁同步
                newKey = creatKey();

                instance.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        instance.mBleStatusListenner.statusChanged(OP_STATUS_PRECHENGE_KEY);
                    }
                });

                System.arraycopy(newKey, 0, changkey, 3, 8);
                currSendData = changkey;
                byte[] miwen = Encrypt(changkey, key);
                if (miwen != null) {
                    writeCharacteristic.setValue(miwen);
                    gattPeripheral.writeCharacteristic(writeCharacteristic);
                }
                changKeyFirst = true;
            } else {
                byte[] changkey = new byte[]{0x07, 0x02, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, token[0], token[1], token[2], token[3], 0};//密锁同步
                System.arraycopy(newKey, 8, changkey, 3, 8);
                currSendData = changkey;
                byte[] miwen = Encrypt(changkey, key);
                if (miwen != null) {
                    writeCharacteristic.setValue(miwen);
                    gattPeripheral.writeCharacteristic(writeCharacteristic);
                }
                changKeyFirst = false;

            }
        }
    }

    /**
     * Handles frames the lock sends with no command pending, and acts only while currOption is
     * OP_FREE. A matching frame switches currOption to OP_COLSELOCK so dealResultOp reports
     * CLOSELOCK_OK. Any other frame returns false and, with OP_FREE kept, produces no report.
     */
    private boolean dealInitiativeData(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (currOption == OP_FREE) {
            byte[] values = characteristic.getValue();
            byte[] x = new byte[16];
            System.arraycopy(values, 0, x, 0, 16);
            byte[] mingwen = Decrypt(x, key);
            if (mingwen[0] == 0x05 && mingwen[1] == 0x08) {
                if (mingwen[2] == 0x01 && mingwen[3] == 0) {
                    currOption = OP_COLSELOCK;
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Checks the decrypted result against the header expected for the current operation. The power
     * branch stores byte 3 in battery and rejects -1, and posts it on the default EventBus under
     * the tag "BleLock". The status branch marks the lock open when byte 3 is 0. Anything
     * unmatched is a failure.
     */
    private boolean isOprationSuccess(BluetoothGattCharacteristic characteristic) {
        boolean result = true;
        byte[] values = characteristic.getValue();
        byte[] x = new byte[16];
        System.arraycopy(values, 0, x, 0, 16);
        byte[] mingwen = Decrypt(x, key);
        if (currOption == OP_OPNELOCK && mingwen[0] == 0x05 && mingwen[1] == 0x02
                && mingwen[2] == 0x01 && mingwen[3] == 0) {
            // lock opened
        } else if (currOption == OP_CHECKPOWER && mingwen[0] == 0x02 && mingwen[1] == 0x02
                && mingwen[2] == 0x01 && mingwen[3] != -1) {
            battery = mingwen[3];
            EventBus.getDefault().post(battery,"BleLock");
            Log.d("...", "isOprationSuccess: "+battery);
        } else if (currOption == OP_CHECKSTATUS && mingwen[0] == 0x05 && mingwen[1] == 0x0f
                && mingwen[2] == 0x01) {
            if (mingwen[3] == 0) {
                Log.i(TAG, "isLockOpen>>>>>>>开锁状态");
                isLockOpen = true;
            } else {
                Log.i(TAG, "isLockOpen>>>>>>>CLOSE");
                isLockOpen = false;
            }

        } else if ((currOption == OP_CHANGEPWD && mingwen[0] == 0x05 && mingwen[1] == 0x05 && mingwen[2] == 0x01 && mingwen[3] == 0) ||
                (currOption == OP_CHANGEKEY && mingwen[0] == 0x07 && mingwen[1] == 0x03 && mingwen[2] == 0x01 && mingwen[3] == 0) ||
                (currOption == OP_RESETLOCK && mingwen[0] == 0x05 && mingwen[1] == 0x0d && mingwen[2] == 0x01 && mingwen[3] == 0)) {
            // password, key or reset acknowledged
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Verifies a write acknowledgment: the first decrypted byte must be -53 and the next two must
     * echo the first two bytes of currSendData. Example: after an open frame starting 0x05, 0x01,
     * the acknowledgment must decrypt to -53, 0x05, 0x01.
     */
    private boolean isSendDataSucess(BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        byte[] x = new byte[16];
        System.arraycopy(values, 0, x, 0, 16);
        byte[] mingwen = Decrypt(x, key);

        return mingwen[0] == -53 && mingwen[1] == currSendData[0] && mingwen[2] == currSendData[1];
    }

    /**
     * Reset mode returns the INIT_PWD array itself; otherwise six bytes come from SecureRandom.
     */
    private static byte[] creatPassword() {
        byte[] password;
        if (instance.isPwdRest) {
            password = INIT_PWD;
        } else {
            password = new byte[6];
            Random random = new SecureRandom();
            random.nextBytes(password);
        }

        return password;
    }

    /**
     * Priority: the string from changeKey(String), then INIT_KEY in reset mode, then 16
     * SecureRandom bytes. A parsed string with fewer than 16 values makes one of the arraycopy
     * calls in sendChangKeyData throw.
     */
    private static byte[] creatKey() {
        byte[] key;
        if (theWillingKey != null) {
            key = getByte4Str(theWillingKey);
        } else if (instance.isKeyRest) {
            key = INIT_KEY;
        } else {
            key = new byte[16];
            Random random = new SecureRandom();
            random.nextBytes(key);
        }

        return key;
    }

    /*
     * 此处使用AES/ECB/NoPadding加密模式，key需要为16字节。
     */
    public byte[] Encrypt(byte[] sSrc, byte[] sKey) {
        // AES in ECB mode without padding, so the input must be a multiple of 16 bytes (every
        // frame here is exactly 16) and the key 16, 24 or 32 bytes. Any exception, such as a wrong
        // key length, is swallowed and null returned, which each sender treats as nothing to
        // write.
        byte[] bs = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            bs = cipher.doFinal(sSrc);

        } catch (Exception e) {
        }

        return bs;
    }

    // 解密
    public byte[] Decrypt(byte[] sSrc, byte[] sKey) {
        // Mirror of Encrypt with the same length rules; any exception yields null.
        byte[] bs = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
            // "算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            bs = cipher.doFinal(sSrc);
        } catch (Exception ex) {
        }

        return bs;
    }

    /**
     * Drives the connection in order: connect, discover services, enable notifications, request
     * the token, then handle command replies. isSendDataSuccess records whether the acknowledgment
     * for the current frame has arrived, so the next notification is read as the result.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        private boolean isSendDataSuccess;

        public MyBluetoothGattCallback() {
            super();
            isSendDataSuccess = false;
        }

        /**
         * A disconnect closes both the shared handle and this callback's gatt. Status 133 or 62
         * schedules a full rescan of theMacAddress after 1000 ms; other statuses do not reconnect.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                isInitConnected = true;
                // 连接成功,获取center
                Log.w(TAG, "找到设备，初步连接成功...");
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                isInitConnected = false;
                if (mGattPeripheral != null) {
                    mGattPeripheral.disconnect();
                    mGattPeripheral.close();
                    mGattPeripheral = null;
                }
                gatt.close();

                if (status == 133 || status == 62) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanTheOneBle(theMacAddress);
                        }
                    }, 1000);
                }
            }
        }

        /**
         * The gatt becomes mGattPeripheral only after a successful discovery; a failure is only
         * logged, leaving the connect deadline to report the missing token.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "！连接成功获取center：" + gatt + ", status:" + status);
                mGattPeripheral = gatt;
                handshakeRrigger();
            } else {
                Log.w(TAG, "获取center失败连接！！！" + gatt);
            }
        }

        /**
         * Starts the token request whatever the write status; this is the only place OP_GET_TOKEN
         * is set.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            instance.currOption = OP_GET_TOKEN;
            sendSpecificData();
        }

        /**
         * Before a token exists, notifications alternate between the acknowledgment of the token
         * request and the token reply, and a bad acknowledgment reports TOKEN_ERRO. After the
         * token, dispatch depends on currOption: frames the lock sent on its own while OP_FREE, an
         * acknowledgment while isSendDataSuccess is false, a result otherwise.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            Log.w(TAG, "！！！onCharacteristicChanged！！！currOption:" + currOption + ", isSendDataSuccess:" + isSendDataSuccess + ", characteristic.getValue:::" + getStr4Byte(characteristic.getValue()));
            if (token == null) {
                //* 将响应token
                if (!isSendDataSuccess) {
                    isSendDataSuccess = isSendDataSucess(characteristic);
                    if (!isSendDataSuccess) {
                        Log.e(TAG, "**写token操作失败，需要待处理！！！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBleStatusListenner.statusChanged(OP_STATUS_TOKEN_ERRO);
                            }
                        });
                    }
                } else {
                    getToken(characteristic);
                    isSendDataSuccess = false;
                    // Token received: clear retries and isTimeout so the watcher ends, free the
                    // operation slot, and report CONNECT_OK.
                    if (token != null) {
                        retryWriteTime = 0;
                        retryReadTime = 0;
                        isTimeout = false;
                        currOption = OP_FREE;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBleStatusListenner.statusChanged(OP_STATUS_CONNECT_OK);
                            }
                        });
                    }
                }
            } else {
                if (currOption == OP_FREE) {
                    boolean isSuccess = dealInitiativeData(characteristic);
                    dealResultOp(isSuccess);
                } else if (!isSendDataSuccess) {
                    //*** 写指令 返回的
                    isSendDataSuccess = isSendDataSucess(characteristic);
                    if (!isSendDataSuccess) {
                        Log.e(TAG, "**写操作失败，需要待处理！！！");
                    } else {
                        // Password: after the first frame's ack newPwd is null, so the flag
                        // returns to false and the new-password frame is sent. Its ack finds
                        // newPwd set, so the flag becomes true, the call sends nothing, and the
                        // next notification is read as the result. Key: the first ack sees
                        // changKeyFirst true, keeps the flag false and sends the second half.
                        if (currOption == OP_CHANGEPWD) {
                            isSendDataSuccess = newPwd == null ? false : true;
                            sendChangPwdData(mGattPeripheral, false);
                        } else if (currOption == OP_CHANGEKEY) {
                            isSendDataSuccess = changKeyFirst ? false : true;
                            sendChangKeyData(mGattPeripheral, false);
                        }
                    }
                } else {
                    // The verdict goes to dealResultOp and the flag resets so the next command
                    // again starts with an acknowledgment.
                    boolean isSuccess = isOprationSuccess(characteristic);
                    dealResultOp(isSuccess);
                    isSendDataSuccess = false;
                }

            }
        }

    }

    /**
     * Zeroes both retry counters and clears isLockOpen. The handle, device, token, version and
     * pending deadline are torn down only when a GATT handle exists, so a connection that never
     * reached service discovery keeps its device and deadline.
     */
    public static void dealBleClose() {
        retryWriteTime = 0;//当蓝牙关闭的时候,停止自动的重连多次发送数据
        retryReadTime = 0;
        if (instance != null) {
            isLockOpen = false;
            if (mGattPeripheral != null) {
                try {
                    if (instance != null) {
                        mGattPeripheral.disconnect();
                        mGattPeripheral.close();
                    }
                } catch (NullPointerException e) {

                }

                mGattPeripheral = null;

                isTimeout = false;
                instance.mDevice = null;
                instance.token = null;
                lockVersion = null;
                if (instance.connectTimeoutRunable != null) {
                    instance.mHandler.removeCallbacks(instance.connectTimeoutRunable);
                    instance.connectTimeoutRunable = null;
                }

                isInitConnected = false;
            }
        }
    }

    /**
     * Reports without acting: with the adapter off it sends CONNECT_FAIL and returns true; with it
     * on but not connected it sets isReconneting and sends RECONNECT. No scan starts here, and
     * with no listener it only clears isReconneting.
     */
    public static boolean reconnected() {
        boolean result = false;
        if (instance.mBleStatusListenner == null) {
            isReconneting = false;
        } else {
            if (!isBleEnnable()) {
                instance.mBleStatusListenner.statusChanged(OP_STATUS_CONNECT_FAIL);
                result = true;
            } else if (!isBleConnected()) {
                isReconneting = true;
                instance.mBleStatusListenner.statusChanged(OP_STATUS_RECONNECT);
            }
        }
        return result;
    }

    /**
     * False until a scan setup has fetched the adapter, since mBluetoothAdapter is assigned only
     * there.
     */
    public static boolean isBleEnnable() {
        return  instance.mBluetoothAdapter != null && instance.mBluetoothAdapter.isEnabled();
    }

    /**
     * Two nulls or the same array are equal and one null is not; otherwise lengths, then each
     * byte. Example: {1,2} against {1,3} is false at index 1.
     */
    public static boolean isBytesEq(byte[] one, byte[] others) {
        boolean result = true;
        if (one == null && others == null || one == others) {
            result = true;
        } else if (one == null && others != null) {
            result = false;
        } else if (one != null && others == null) {
            result = false;
        } else if (one.length != others.length) {
            result = false;
        } else {
            for (int i = 0, count = one.length; i < count; i++) {
                if (one[i] != others[i]) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Logs signed decimals joined by commas, e.g. {1,-2} as "1,-2"; deleting the trailing comma
     * throws for an empty array.
     */
    public static void printBytes(String heade, byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b + ",");
        }
        sb.delete(sb.length() - 1, sb.length());
        Log.e(TAG, heade + sb);
    }

    /**
     * Same format as printBytes and the inverse of getByte4Str, e.g. {6,-1} becomes "6,-1"; an
     * empty array throws.
     */
    public static String getStr4Byte(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b + ",");
        }

        sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }

    /**
     * Parses comma-separated signed decimals, e.g. "6,-1" into {6,-1}. Each value must fit -128 to
     * 127 with no spaces, and an empty string also fails, each case throwing NumberFormatException
     * from Byte.parseByte.
     */
    public static byte[] getByte4Str(String byteStr) {
        String[] byteStrArr = byteStr.split(",");
        byte[] bytes = new byte[byteStrArr.length];

        for (int i = 0; i < byteStrArr.length; i++) {
            bytes[i] = Byte.parseByte(byteStrArr[i]);
        }
        return bytes;
    }

    /**
     * Maps adapter states: turning on only logs, on calls reconnected, turning off calls
     * dealBleClose, off reports CONNECT_FAIL with a reason. It uses instance directly, which init
     * has already created by the time it registers this.
     */
    static class BleBroadCastRec extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "STATE_ON 手机蓝牙开启");
                        reconnected();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        dealBleClose();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "STATE_OFF 手机蓝牙关闭");
                        // The reason is set only when there is a listener to report to.
                        if (instance.mBleStatusListenner != null) {
                            currDiconnetInfo = "STATE_OFF 手机蓝牙关闭1007";

                            instance.mBleStatusListenner.statusChanged(OP_STATUS_CONNECT_FAIL);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Static, so repeated init calls see it set and do not register another receiver.
     */
    private static BleBroadCastRec bleBroadcastRec;
    /**
     * Set by reconnected when the adapter is on without a connection; cleared there only when no
     * listener exists.
     */
    public static boolean isReconneting = false;


    /**
     * Receives the count after a five-second scan, or -1 when Bluetooth was unavailable.
     */
    public interface onPartnerLockScanDoneI {
        void scanDone(int scanedCount);
    }

    /**
     * With the adapter missing or off, starts the system enable request and returns false;
     * otherwise prepares a fresh GATT callback and returns true. It uses a local manager and
     * leaves mBluetoothManager untouched.
     */
    private boolean initBleAnd4Scan() {

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        boolean result;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mContext.startActivity(enableBtIntent);
            result = false;
        } else {
            mGattCallback = new MyBluetoothGattCallback();
            result = true;
        }

        return result;
    }

    /**
     * Collects locks seen within 5 s into the caller's map keyed by address; entries marked
     * isHasDealed or isFit are skipped. An existing entry is replaced only when the new RSSI is
     * lower than the stored one: stored -60 with new -70 replaces it, new -50 is ignored. A
     * replacement is a fresh object, so its other fields reset. scanedCount counts only addresses
     * new to the map.
     */
    public static void scan4Locks4Partner(final Map<String, LockRefrLngDataInfos> lockMackAndRssiMap, final onPartnerLockScanDoneI listenner) {
        scanedCount = 0;
        if (!instance.initBleAnd4Scan()) {
            if (listenner != null) {
                listenner.scanDone(-1);
            }

            return;
        }

        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (scanRecord[5] == 1 && scanRecord[6] == 2) {
                            String macAddr = device.getAddress();
                            LockRefrLngDataInfos lockMacAndRssi = lockMackAndRssiMap.get(macAddr);
                            if (lockMacAndRssi != null && (lockMacAndRssi.isHasDealed || lockMacAndRssi.isFit)) {
                                return;
                            }

                            if (lockMacAndRssi != null) {
                                if (lockMacAndRssi.rssi <= rssi) {
                                    return;
                                } else {
                                    lockMacAndRssi = new LockRefrLngDataInfos(macAddr, rssi);
                                    lockMackAndRssiMap.put(macAddr, lockMacAndRssi);
                                }
                            } else {
                                lockMacAndRssi = new LockRefrLngDataInfos(macAddr, rssi);
                                lockMackAndRssiMap.put(macAddr, lockMacAndRssi);
                                scanedCount++;
                            }
                        }
                    }
                };

        // The timer is posted before scanning starts; the count is reset only when a listener
        // exists.
        instance.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (listenner != null) {
                    listenner.scanDone(scanedCount);
                    scanedCount = 0;
                }
            }
        }, 5000);

        instance.mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Reports 1 if the given address advertised with 1 at byte 5 and 2 at byte 6 within 5 s, else
     * 0; the compare ignores case. The parameter shadows the static theMacAddress and does not
     * change it.
     */
    public static void scanLocks4TheMacAddr(final String theMacAddress, final onPartnerLockScanDoneI listenner) {
        scanedCount = 0;
        if (!instance.initBleAnd4Scan()) {
            if (listenner != null) {
                listenner.scanDone(-1);
            }

            return;
        }

        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (scanRecord[5] == 1 && scanRecord[6] == 2) {
                            String macAddr = device.getAddress();
                            if (macAddr.equalsIgnoreCase(theMacAddress)) {
                                scanedCount = 1;
                            }
                        }
                    }
                };

        instance.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (listenner != null) {
                    listenner.scanDone(scanedCount);
                    scanedCount = 0;
                }
            }
        }, 5000);

        instance.mBluetoothAdapter.startLeScan(mLeScanCallback);
    }


    /**
     * Entry in the partner scan map: address and the RSSI kept by scan4Locks4Partner, plus isFit
     * and isHasDealed, which make that scan skip the entry.
     */
    public static class LockRefrLngDataInfos {
        public String macAddr;
        public int rssi;
        public boolean isFit;

        public boolean isHasDealed;
        public String sn;
        public double centerLongitude;
        public double centerLatitude;
        public String province;
        public String city;
        public String countyOrDistrict;
        public String bikeState;
        public String unNormalBike;
        public String type;

        /**
         * Sets only address and RSSI and marks isFit false; the other fields keep Java defaults.
         */
        public LockRefrLngDataInfos(String macAddr, int rssi) {
            super();
            this.macAddr = macAddr;
            this.rssi = rssi;
            isFit = false;
        }
    }

}
