package com.solneren.app.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/**
 * Opens a GATT connection to a BLE device. From Android 6.0 it asks for the LE transport, since a
 * dual-mode device could otherwise be reached over classic Bluetooth, where GATT fails.
 */
public class BleConnectionCompat {

    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice remoteDevice, boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return remoteDevice.connectGatt(context, autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        return remoteDevice.connectGatt(context, autoConnect, bluetoothGattCallback);
    }
}
