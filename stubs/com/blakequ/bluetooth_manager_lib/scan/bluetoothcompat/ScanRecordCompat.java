// Stand-in for blakequ's Bluetooth manager library (scan.bluetoothcompat.ScanRecordCompat): the
// advertised data of a scan result; only the advertised device name is read.
package com.blakequ.bluetooth_manager_lib.scan.bluetoothcompat;

import android.bluetooth.le.ScanRecord;

public class ScanRecordCompat {

    private final ScanRecord record;

    ScanRecordCompat(ScanRecord record) {
        this.record = record;
    }

    /** The advertised local name, or null when the advertisement has none. */
    public String getDeviceName() {
        return record == null ? null : record.getDeviceName();
    }
}
