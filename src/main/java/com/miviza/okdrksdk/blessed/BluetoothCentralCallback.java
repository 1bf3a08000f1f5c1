/*
 * Receives what BluetoothCentral and each BluetoothPeripheral report about discovery, the end of a
 * scan and connection state; subclasses override only what they need. onConnectionFailed comes
 * when a disconnection arrives while still connecting, onDisconnectedPeripheral otherwise.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Scan and connection events of a BluetoothCentral, on its handler's thread. Each does nothing
 * until overridden.
 */
public abstract class BluetoothCentralCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onScannedStop() {
    }
}
