// Stand-in for blakequ's Bluetooth manager library
// (com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat.ScanCallbackCompat): scan results and
// failures; each method does nothing unless overridden.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import java.util.List;

public abstract class ScanCallbackCompat {

    public void onScanResult(int callbackType, ScanResultCompat result) {
    }

    public void onBatchScanResults(List<ScanResultCompat> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
