// Stand-in for blakequ's Bluetooth manager library (com.blakequ.bluetooth_manager_lib.BleManager):
// holds the process-wide scan options that BluetoothScanManager reads.
package com.blakequ.bluetooth_manager_lib;

public class BleManager {

    private static BleParamsOptions options = new BleParamsOptions.Builder().build();

    public static void setBleParamsOptions(BleParamsOptions bleParamsOptions) {
        options = bleParamsOptions;
    }

    public static BleParamsOptions getBleParamsOptions() {
        return options;
    }
}
