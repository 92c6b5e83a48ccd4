// Stand-in for blakequ's Bluetooth manager library (com.blakequ.bluetooth_manager_lib.scan.ScanOverListener):
// told when a scan window ends.
package com.blakequ.bluetooth_manager_lib.scan;

public interface ScanOverListener {
    void onScanOver();
}
