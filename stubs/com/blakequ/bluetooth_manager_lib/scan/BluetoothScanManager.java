// Stand-in for blakequ's Bluetooth manager library
// (com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager): a cycle scan through Android's
// BluetoothLeScanner. Each window lasts SCAN_WINDOW_MS and ends with onScanOver; the next one
// starts after the options' foreground between-scan period, until stopCycleScan(). Results and
// failures go to the ScanCallbackCompat on the main thread.
package com.blakequ.bluetooth_manager_lib.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blakequ.bluetooth_manager_lib.BleManager;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat;
import com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanResultCompat;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanManager {

    /**
     * The window is fixed at 10 s in this stub, unlike the library, which takes the foreground
     * scan period from BleParamsOptions.
     */
    private static final long SCAN_WINDOW_MS = 10000;
    private static BluetoothScanManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private ScanCallbackCompat scanCallbackCompat;
    private ScanOverListener scanOverListener;
    private BluetoothLeScanner scanner;
    private boolean cycling;

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanCallbackCompat != null) {
                scanCallbackCompat.onScanResult(callbackType, new ScanResultCompat(result));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (scanCallbackCompat != null) {
                List<ScanResultCompat> list = new ArrayList<>();
                for (ScanResult result : results) {
                    list.add(new ScanResultCompat(result));
                }
                scanCallbackCompat.onBatchScanResults(list);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            fail(errorCode);
        }
    };

    private final Runnable startWindow = new Runnable() {
        @Override
        public void run() {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                // Reported after this call returns, as Android reports scan failures.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                    }
                });
                return;
            }
            try {
                scanner.startScan(leCallback);
            } catch (SecurityException e) {
                scanner = null;
                fail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            handler.postDelayed(endWindow, SCAN_WINDOW_MS);
        }
    };

    private final Runnable endWindow = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
            if (scanOverListener != null) {
                scanOverListener.onScanOver();
            }
            if (cycling) {
                handler.postDelayed(startWindow, BleManager.getBleParamsOptions().getForegroundBetweenScanPeriod());
            }
        }
    };

    private BluetoothScanManager() {
    }

    public static synchronized BluetoothScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanManager();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    public void setScanCallbackCompat(ScanCallbackCompat callback) {
        scanCallbackCompat = callback;
    }

    public void setScanOverListener(ScanOverListener listener) {
        scanOverListener = listener;
    }

    public boolean isScanning() {
        return cycling;
    }

    /** Starts a new cycle at once, ending any running one. */
    public void startScanNow() {
        stopCycleScan();
        cycling = true;
        startWindow.run();
    }

    public void stopCycleScan() {
        cycling = false;
        handler.removeCallbacks(startWindow);
        handler.removeCallbacks(endWindow);
        stopLeScan();
    }

    private void stopLeScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(leCallback);
            } catch (RuntimeException ignored) {
                // Bluetooth went off meanwhile; the scan is over anyway.
            }
            scanner = null;
        }
    }

    private void fail(int errorCode) {
        if (!cycling) {
            return;
        }
        stopCycleScan();
        if (scanCallbackCompat != null) {
            scanCallbackCompat.onScanFailed(errorCode);
        }
    }
}
