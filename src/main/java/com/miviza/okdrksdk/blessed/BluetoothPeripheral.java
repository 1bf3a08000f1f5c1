/*
 * Wraps one device's GATT connection and runs its GATT operations one at a time. connect() opens
 * GATT; the state change, posted to the handler, records the state, tells the central callback and
 * starts service discovery, whose success reaches the peripheral callback. setNotify and
 * writeCharacteristic only queue a command; each command starts an Android GATT operation, and the
 * matching descriptor or characteristic write callback reports it and calls completedCommand,
 * which starts the next. A command whose operation cannot start reports GATT_FAILURE itself and
 * completes, so the queue never waits for a callback that will not come.
 */
package com.miviza.okdrksdk.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * A BLE device found by BluetoothCentral. GATT writes (descriptors included) are queued and run one
 * after the other; every callback is posted to the handler.
 */
public class BluetoothPeripheral {
    /**
     * The descriptor that setNotify writes the enable or disable value to; a characteristic
     * without it cannot be subscribed, and setNotify returns false.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentralCallback centralCallback;
    private final Handler handler;
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    /**
     * Being STATE_CONNECTING when a disconnection arrives is what tells a failed connection from a
     * dropped one.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Android's GATT calls return false while another operation on the connection is outstanding,
     * hence one command at a time.
     */
    private final Queue<Runnable> commands = new ArrayDeque<>();
    /**
     * True from a command's start until its callback or its own failure path calls
     * completedCommand.
     */
    private boolean commandRunning;
    /**
     * The bytes of the write in flight, since the write callback hands back only the
     * characteristic.
     */
    private byte[] writtenValue;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Posted so state changes run on the handler, in order with the other callbacks.
            handler.post(() -> connectionStateChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reports nothing, so the peripheral callback only hears of
            // success.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                // Enable and disable results both arrive here; completing after the report lets
                // the next queued command start.
                callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status);
                completedCommand();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Captured now, so the report carries the bytes of this write.
            byte[] value = writtenValue;
            handler.post(() -> {
                callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status);
                completedCommand();
            });
        }

        // Android 13 and later call the form with the value, which hands on to this one.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Cloned because the characteristic's value can be replaced by the next notification
            // before the posted report runs.
            byte[] value = characteristic.getValue().clone();
            // Notifications bypass the queue and complete no command; their status is always
            // GATT_SUCCESS.
            handler.post(() -> callback.onCharacteristicUpdate(
                    BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device,
                        BluetoothCentralCallback centralCallback, Handler handler) {
        this.context = context;
        this.device = device;
        this.centralCallback = centralCallback;
        this.handler = handler;
    }

    void connect(BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
        // Set before connectGatt, so a disconnection that arrives first counts as a failed
        // connection.
        state = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(context, false, gattCallback);
    }

    void disconnect() {
        if (gatt != null) {
            state = BluetoothProfile.STATE_DISCONNECTING;
            gatt.disconnect();
        }
    }

    private void connectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        // The gatt from the event replaces the one connectGatt returned.
        this.gatt = gatt;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            state = BluetoothProfile.STATE_CONNECTED;
            centralCallback.onConnectedPeripheral(this);
            // Service discovery starts right after connecting; its result goes to
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any disconnection, whatever its status, lands here; other combinations, such as
            // connected with an error status, change nothing.
            boolean wasConnecting = state == BluetoothProfile.STATE_CONNECTING;
            state = BluetoothProfile.STATE_DISCONNECTED;
            // Queued commands are dropped unreported, and the flag is cleared, so a later connect
            // starts with an empty queue.
            commands.clear();
            commandRunning = false;
            // Closed here, so reconnecting goes through connect() and a new connectGatt.
            gatt.close();
            if (wasConnecting) {
                centralCallback.onConnectionFailed(this, status);
            } else {
                centralCallback.onDisconnectedPeripheral(this, status);
            }
        }
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** A BluetoothProfile connection state. */
    public int getState() {
        return state;
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        // Null before connect has produced a gatt; Android's getService also gives null until
        // services are discovered.
        return gatt == null ? null : gatt.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Turns notifications on or off; the result goes to onNotificationStateUpdate. */
    @SuppressWarnings("deprecation")
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (gatt == null || descriptor == null) {
            // Nothing is queued, and no onNotificationStateUpdate will follow.
            return false;
        }
        enqueue(() -> {
            // setCharacteristicNotification enables delivery on this side and the descriptor write
            // tells the device; if either fails, GATT_FAILURE is reported at once and the queue
            // moves on.
            if (gatt.setCharacteristicNotification(characteristic, enable)) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
            callback.onNotificationStateUpdate(this, characteristic, BluetoothGatt.GATT_FAILURE);
            completedCommand();
        });
        return true;
    }

    /** Queues the write; its result goes to onCharacteristicWrite. */
    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Copied, so later changes to the caller's array do not alter what is sent.
        byte[] bytes = value.clone();
        enqueue(() -> {
            writtenValue = bytes;
            // writeType is one of BluetoothGattCharacteristic's WRITE_TYPE_ values.
            characteristic.setWriteType(writeType);
            characteristic.setValue(bytes);
            if (!gatt.writeCharacteristic(characteristic)) {
                callback.onCharacteristicWrite(this, bytes, characteristic, BluetoothGatt.GATT_FAILURE);
                completedCommand();
            }
        });
        return true;
    }

    private void enqueue(Runnable command) {
        commands.add(command);
        nextCommand();
    }

    private void completedCommand() {
        commandRunning = false;
        nextCommand();
    }

    private void nextCommand() {
        // Another command is running, or nothing is queued: wait for completedCommand or enqueue.
        if (commandRunning || commands.isEmpty()) {
            return;
        }
        commandRunning = true;
        // The command must end in completedCommand, through its GATT callback or its failure path,
        // or the queue stalls.
        commands.poll().run();
    }
}
