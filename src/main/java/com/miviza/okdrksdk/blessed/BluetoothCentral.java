/*
 * Finds BLE peripherals whose advertised name contains one of a set of names, and hands out one
 * BluetoothPeripheral per device address. Scan results from the Android scanner are posted to the
 * handler, filtered in discovered(), and reported through
 * BluetoothCentralCallback.onDiscoveredPeripheral. The same callback and handler go into each
 * peripheral, so its connection events arrive on the same thread. Connecting and disconnecting are
 * left to the peripheral itself. scanNames is shared between scanForPeripheralsWithNames and
 * discovered(), which is why it is set before the scan starts.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans for BLE peripherals by name and connects to them. Every callback is posted to the handler
 * given here.
 */
public class BluetoothCentral {
    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Keyed by device address, so repeated scan results of one device reuse the same peripheral,
     * with its GATT state and command queue.
     */
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    /**
     * Empty until the first scan, so a result that arrives earlier matches nothing.
     */
    private String[] scanNames = new String[0];

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scanner's thread is left at once; filtering and reporting happen on the handler.
            handler.post(() -> discovered(result));
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Reports each peripheral whose name contains one of the names. */
    public void scanForPeripheralsWithNames(String[] names) {
        scanNames = names;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Without a scanner nothing is started and nothing is reported, not even
            // onScannedStop.
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The scanner gets no filter; names are matched in discovered() by substring: with names
        // {"OK:"}, a device named "OK:2041A7" matches and one named "Headphones" does not.
        scanner.startScan(null, settings, scanCallback);
    }

    private void discovered(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        if (name == null) {
            // Devices that advertise no name are skipped.
            return;
        }
        for (String wanted : scanNames) {
            if (name.contains(wanted)) {
                BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
                if (peripheral == null) {
                    peripheral = new BluetoothPeripheral(context, device, callback, handler);
                    peripherals.put(device.getAddress(), peripheral);
                }
                // Reported on every matching scan result, not once per device; the first name that
                // matches ends the loop.
                callback.onDiscoveredPeripheral(peripheral, result);
                return;
            }
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Reported even when there was no scanner to stop.
        callback.onScannedStop();
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        // The peripheral keeps peripheralCallback for its GATT events; connection events still go
        // to the central's callback.
        peripheral.connect(peripheralCallback);
    }

    /** Disconnects; the peripheral is closed and reported once the disconnection arrives. */
    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    /**
     * A discovery started and cancelled just before pairing makes Android show the pairing dialog
     * in the foreground instead of as a notification.
     */
    public void startPairingPopupHack() {
        adapter.startDiscovery();
        adapter.cancelDiscovery();
    }
}
