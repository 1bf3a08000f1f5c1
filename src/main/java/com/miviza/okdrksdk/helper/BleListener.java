/*
 * Events that BleHandler raises: discovered modules, a module's nonce, payload feedback, status
 * updates and the end of a scan. Only onEcuDeviceList and onRetryCall have empty defaults, so
 * every other event must be implemented.
 */
package com.miviza.okdrksdk.helper;

import android.bluetooth.le.ScanResult;

import com.miviza.okdrksdk.blessed.BluetoothPeripheral;

/**
 * What BleHandler reports to the one listener it keeps.
 */
public interface BleListener {
    /** The connected module's nonce is in BleHandler.getConnectedPeripheral(). */
    void onNonce();

    void onGetOfflineKey();

    void onFeedback(BluetoothResult result);

    /** battery is the two status bytes after the code, in hex; isOpen is "true" or "false". */
    void onBatteryUpdate(String battery, String isOpen);

    void onScanStopped();

    void onDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral);

    default void onEcuDeviceList(ScanResult scanResult, BluetoothPeripheral peripheral) {
    }

    default void onRetryCall(int status) {
    }
}
