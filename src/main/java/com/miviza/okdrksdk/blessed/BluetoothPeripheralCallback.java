/*
 * Receives one connected peripheral's GATT results: discovered services, notification switch
 * results, write results and incoming notifications. status is a BluetoothGatt status,
 * GATT_FAILURE when the operation could not start. value holds the bytes written or notified,
 * copied so later traffic cannot change them.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT events of a connected BluetoothPeripheral, on its handler's thread. Each does nothing until
 * overridden.
 */
public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral,
                                          BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value,
                                      BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
                                       BluetoothGattCharacteristic characteristic, int status) {
    }
}
