// Stand-in for blakequ's Bluetooth manager library (scan.bluetoothcompat.ScanResultCompat): one
// device seen by the scan, made from Android's android.bluetooth.le.ScanResult.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class ScanResultCompat {

    private final BluetoothDevice device;
    private final ScanRecordCompat scanRecord;

    public ScanResultCompat(ScanResult result) {
        device = result.getDevice();
        scanRecord = new ScanRecordCompat(result.getScanRecord());
    }

    public BluetoothDevice getLeDevice() {
        return device;
    }

    public ScanRecordCompat getScanRecord() {
        return scanRecord;
    }
}
