/*
 * Holds one scanned Bluetooth LE device: its scan result, signal strength, room and peripheral
 * handle, all mutable.
 */
package com.miviza.okmobilekeysdk.data.model

import android.bluetooth.le.ScanResult
import com.miviza.okdrksdk.blessed.BluetoothPeripheral

data class ModuleData(
    var scanResult: ScanResult?,
    var rssi: Int,
    var room: String?,
    var bluetoothPeripheral:BluetoothPeripheral?
) {
}
