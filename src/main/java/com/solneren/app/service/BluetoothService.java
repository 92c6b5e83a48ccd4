package com.solneren.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.ScanResult;
import com.solneren.app.util.LogUtil;

import org.simple.eventbus.EventBus;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 蓝牙搜索服务: looks for a bike's lock by its MAC with a FastBle LE scan.
 * <p>
 * The screens bind it, set a {@link Callback} and call {@link #scanForMac(String)}. A match is
 * reported once and ends the search: through onScanning, and also as the requested address on the
 * EventBus tag "ble" when no callback is set or the device's address differs in case from the one
 * asked for (the screens compare with equals). The lock link itself is made by LockService, so the
 * search never connects. A search that cannot start, fails or times out (SCAN_TIMEOUT) ends with
 * onScanComplete and, when a MAC was asked for, onConnectFail; the screens then fall back to their
 * other scanners. With a null or empty MAC every device seen is reported once through onScanning.
 */
public class BluetoothService extends Service {

    private static final String TAG = "BluetoothService";
    /** How long one search looks for the device. */
    private static final long SCAN_TIMEOUT = 10000;

    private final BluetoothBinder mBinder = new BluetoothBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mSeen = new HashSet<>();
    private BleManager mBleManager;
    private Callback mCallback;
    /** The address asked for, as the caller gave it; null searches for any device. */
    private String mMac;
    private boolean mScanning;

    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface Callback {
        void onStartScan();

        void onScanning(ScanResult result);

        void onScanComplete();

        void onConnecting();

        void onConnectFail();

        void onDisConnected();

        void onServicesDiscovered();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBleManager = new BleManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopScan(false);
        mCallback = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopScan(false);
        super.onDestroy();
    }

    public void setScanCallback(Callback callback) {
        mCallback = callback;
    }

    /** Starts a new search for mac (any device when null or empty), ending the previous one. */
    public void scanForMac(String mac) {
        stopScan(false);
        mMac = TextUtils.isEmpty(mac) ? null : mac.trim();
        mSeen.clear();
        mScanning = true;
        LogUtil.i(TAG, "scan for " + mMac);
        if (mCallback != null) {
            mCallback.onStartScan();
        }
        if (!mBleManager.scanDevice(mScanListener)) {
            LogUtil.i(TAG, "scan could not start (Bluetooth off or missing)");
            endWithFailure();
            return;
        }
        mHandler.postDelayed(mTimeout, SCAN_TIMEOUT);
    }

    /** Ends the search; onScanComplete follows if one was running. */
    public void cancelScan() {
        stopScan(true);
    }

    private void stopScan(boolean report) {
        mHandler.removeCallbacks(mTimeout);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        mBleManager.cancelScan();
        if (report && mCallback != null) {
            mCallback.onScanComplete();
        }
    }

    /** Ends the search; a search for a given MAC then also reports onConnectFail. */
    private void endWithFailure() {
        stopScan(true);
        if (mMac != null && mCallback != null) {
            mCallback.onConnectFail();
        }
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "device " + mMac + " not found");
            endWithFailure();
        }
    };

    private final BleManager.ScanListener mScanListener = new BleManager.ScanListener() {
        @Override
        public void onScanning(ScanResult result) {
            String address = result.getDevice() == null ? null : result.getDevice().getAddress();
            if (!mScanning || address == null || !mSeen.add(address.toUpperCase(Locale.US))) {
                return;
            }
            Callback callback = mCallback;
            if (mMac == null) {
                if (callback != null) {
                    callback.onScanning(result);
                }
                return;
            }
            if (!address.equalsIgnoreCase(mMac)) {
                return;
            }
            LogUtil.i(TAG, "found " + address + " rssi " + result.getRssi());
            String wanted = mMac;
            // Stopped before reporting, so the match is reported only once.
            stopScan(false);
            if (callback != null) {
                callback.onScanning(result);
            }
            if (callback == null || !address.equals(wanted)) {
                EventBus.getDefault().post(wanted, "ble");
            }
            if (callback != null) {
                callback.onScanComplete();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtil.i(TAG, "scan failed " + errorCode);
            if (mScanning) {
                endWithFailure();
            }
        }
    };
}
