package com.solneren.app.util;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's Bluetooth adapter (not android.bluetooth.BluetoothManager).
 */
public class BluetoothManager {

    /**
     * True when the device has Bluetooth.
     */
    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * True when Bluetooth is switched on.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The default adapter, or null without Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
