// Stand-in for FastBle (com.clj.fastble.BleManager): scans for LE devices through Android's
// BluetoothLeScanner and hands each result on as a FastBle ScanResult. The stand-in opens no
// GATT link of its own, so closeBluetoothGatt() releases what it holds: the running scan.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.clj.fastble.data.ScanResult;

import java.util.List;

public class BleManager {

    public interface ScanListener {
        void onScanning(ScanResult result);

        void onScanFailed(int errorCode);
    }

    // One scan per process, so a new BleManager can stop the scan another one started.
    private static BluetoothLeScanner activeScanner;
    private static ScanCallback activeCallback;

    private final Context context;

    public BleManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts an LE scan (stopping any earlier one); false if Bluetooth is off or missing. */
    public boolean scanDevice(final ScanListener listener) {
        cancelScan();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                if (activeCallback == this) {
                    listener.onScanning(new ScanResult(result.getDevice(), result.getRssi()));
                }
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                for (android.bluetooth.le.ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (activeCallback == this) {
                    activeCallback = null;
                    activeScanner = null;
                    listener.onScanFailed(errorCode);
                }
            }
        };
        activeScanner = scanner;  // before the start: results may come during startScan
        activeCallback = callback;
        try {
            scanner.startScan(callback);
        } catch (SecurityException e) {
            activeScanner = null;
            activeCallback = null;
            return false;
        }
        return true;
    }

    public void cancelScan() {
        if (activeScanner != null && activeCallback != null) {
            try {
                activeScanner.stopScan(activeCallback);
            } catch (RuntimeException ignored) {
                // Bluetooth was switched off meanwhile; the scan is over anyway.
            }
        }
        activeScanner = null;
        activeCallback = null;
    }

    public void closeBluetoothGatt() {
        cancelScan();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }
}
