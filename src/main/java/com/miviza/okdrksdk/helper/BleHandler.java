/*
 * Runs a Bluetooth LE session with a peripheral through one shared instance that wraps
 * BluetoothCentral. A name scan either connects each match at once or hands it to the listener,
 * and a timer stops the scan. Once connected, notifications are turned on for the service's notify
 * characteristic. The first notification is kept as a nonce, and the caller then sends a hex key
 * payload, optionally with a DER signature's r and s appended, framed with a CRC32 and written to
 * the RX characteristic. Later notifications are read as status codes and sent back as feedback.
 * The listener, the connected peripheral and the packet counter are static and are cleared by
 * resetState when a session ends.
 */
package com.miviza.okdrksdk.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.miviza.okdrksdk.blessed.BluetoothCentral;
import com.miviza.okdrksdk.blessed.BluetoothCentralCallback;
import com.miviza.okdrksdk.blessed.BluetoothPeripheral;
import com.miviza.okdrksdk.blessed.BluetoothPeripheralCallback;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Callers get the single instance through getInstance, since the constructor is private; the
 * scan-mode flags and isOpen live on that instance while session data is static.
 */
public class BleHandler implements Serializable {
    /**
     * All three UUIDs share one base; the notify and RX characteristics are looked up under this
     * service, so a peripheral without it never gets notifications set up.
     */
    private static final UUID OK_SERVICE_UUID = UUID.fromString("eee20001-5242-4c88-9e57-86b154322679");
    private static final UUID OK_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("eee20003-5242-4c88-9e57-86b154322679");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("eee20002-5242-4c88-9e57-86b154322679");

    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile BleHandler sSoleInstance;
    private final String TAG = BleHandler.class.getSimpleName();
    private BluetoothCentral central;
    private boolean connectOnFind = false;
    /**
     * Set in onConnectedPeripheral and cleared by resetState; while it is null, either sendPayload
     * only reports onScanStopped.
     */
    private static ConnectedPeripheral connectedPeripheral;
    /**
     * Stored once, from the first non-null listener passed to getInstance; later listeners are
     * ignored.
     */
    private static BleListener callback;
    /**
     * Milliseconds before both scanDevices variants stop the scan and report onScanStopped.
     */
    private static int scanTimeout = 3000;

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                // Cleared for every new session so an earlier successful response does not carry
                // into isResponseSuccessful.
                isOpen = false;
                final BluetoothGattCharacteristic notifyCharacteristic = peripheral.getCharacteristic(
                        OK_SERVICE_UUID, OK_NOTIFY_CHARACTERISTIC_UUID);
                // The outcome arrives in onNotificationStateUpdate; no nonce or response can come
                // in until this succeeds.
                peripheral.setNotify(notifyCharacteristic, true);
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Without notifications the exchange can't go on, so the link is dropped; state is
                // cleared when the disconnect arrives.
                disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                // a failed write drops the connection
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
                                           BluetoothGattCharacteristic characteristic, int status) {
            if (callback != null) {
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERISTIC_UUID)) {
                    // Counts notify-characteristic packets since connect; packet 1 is the nonce,
                    // packet 3 is labelled closed, and packets 2, 4 and later are labelled opened.
                    packetCount++;
                    if (packetCount == 1) {
                        try {
                            // The nonce is the raw bytes as lowercase hex, so {0x0A, 0xFF} becomes
                            // "0aff"; any exception is printed and swallowed, and onNonce is then
                            // not called.
                            String nonce = parseNonce(value);
                            connectedPeripheral.setNonce(nonce);
                            callback.onNonce();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String type = "opened";
                        if (packetCount == 3) {
                            type = "closed";
                        }
                        Log.e("DRK OPEN TYPE", type + "");
                        // May also fire onBatteryUpdate before onFeedback below; a packet shorter
                        // than four bytes throws here, outside any catch.
                        boolean success = isResponseSuccessful(value);
                        callback.onFeedback(new BluetoothResult(type, success));
                    }
                }
            }
        }
    };

    private static int packetCount = 0;
    private static boolean haveNonce = false;
    /**
     * Once set true by a response code it stays true until the next onServicesDiscovered, so later
     * packets in the session also report success.
     */
    boolean isOpen = false;
    /**
     * Sends scan results to onEcuDeviceList instead of onDeviceList, but only when connectOnFind
     * is false.
     */
    private boolean isEcu = false;

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            // Replaces any earlier peripheral, and the packet count restarts so the next
            // notification is read as a nonce.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            packetCount = 0;
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            Log.e("onConnectionFailed", peripheral.toString() + "");
            Log.e("onConnectionFailed status", status + "");
            disconnectDevice();
            // With no listener the method returns before resetState, so session fields keep their
            // values.
            if(callback == null)
            {
                return;
            }

            resetState();
            callback.onScanStopped();
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            // Status 19 is passed on to onRetryCall; every disconnect, whatever its status, then
            // clears session state.
            if (status == 19) {
                callback.onRetryCall(status);
            }
            resetState();
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {

            // Each peripheral found while connectOnFind is set is connected; scanECUWithConnect
            // does not set that flag, so ECU results are listed, not connected.
            if (connectOnFind) {
                central.connectPeripheral(peripheral, peripheralCallback);
            } else if (isEcu) {
                callback.onEcuDeviceList(scanResult, peripheral);
            } else {
                callback.onDeviceList(scanResult, peripheral);

            }
        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }

    };

    private BleHandler(Context context) {
        // new Handler() binds the central's callbacks to the looper of the thread that creates the
        // instance.
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());

        // Runs after the central is built; it guards against a second construction, for instance
        // through reflection.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static BleHandler getInstance(Context context, BleListener listener) {
        if (sSoleInstance == null) {
            synchronized (BleHandler.class) {
                if (sSoleInstance == null) {
                    // The application context keeps the singleton from holding on to an Activity.
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        if (callback == null) {
            callback = listener;
        }
        return sSoleInstance;
    }

    public void sendPayload(String keyPayload) {
        if (keyPayload != null && keyPayload.length() > 0) {
            if (connectedPeripheral != null && connectedPeripheral.getPeripheral() != null) {
                BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);

                // The CRC covers only the payload hex, not the frame headers added below.
                String crc = getCrc(keyPayload);
                // long payloads are split into two frames; the CRC goes into the last one
                if(keyPayload.length() > 288) {
                    String payloadStr1 = "0000"+keyPayload.substring(0, 284);
                    String payloadStr2 = "0201"+keyPayload.substring(284)+crc;
                    // The payload must have even length and hex digits only; an odd length throws
                    // inside hexStringToByteArray, which this method does not catch.
                    byte[] payload1 = hexStringToByteArray(payloadStr1);
                    byte[] payload2 = hexStringToByteArray(payloadStr2);
                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload1,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload2,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                else {
                    String payloadStr = "0300"+keyPayload+crc;
                    byte[] payload = hexStringToByteArray(payloadStr);
                    connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }
        }

        // Reached even when the payload is null or empty; a connected peripheral with an empty
        // payload gets nothing written and the listener is not told.
        if(connectedPeripheral == null && callback != null) {
            callback.onScanStopped();
        }
    }

    public void sendPayload(String keyPayload, byte[] signature) {
        if (keyPayload != null && keyPayload.length() > 0) {
            if (connectedPeripheral != null && connectedPeripheral.getPeripheral() != null) {
                BluetoothGattCharacteristic rxSendKeyPayloadCharacteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
                try {
                    // Adds 64 hex digits each for r and s, so 128 characters are appended before
                    // framing and CRC; a 200-character key payload becomes 328 and is split.
                    String rs = extractR(signature) + extractS(signature);
                    String payloadStr = keyPayload + rs;
                    String crc = getCrc(payloadStr);
                    // long payloads are split into two frames; the CRC goes into the last one
                    if (payloadStr.length() > 288) {
                        String payloadStr1 = "0000" + payloadStr.substring(0, 284);
                        String payloadStr2 = "0201" + payloadStr.substring(284) + crc;
                        byte[] payload1 = hexStringToByteArray(payloadStr1);
                        byte[] payload2 = hexStringToByteArray(payloadStr2);
                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload1,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload2,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        payloadStr = "0300" + payloadStr + crc;
                        byte[] payload = hexStringToByteArray(payloadStr);
                        connectedPeripheral.getPeripheral().writeCharacteristic(rxSendKeyPayloadCharacteristic, payload,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                }
                catch(Exception ex)
                {
                    // a payload that can't be framed never reaches the door: report it as not opened
                    if (callback != null) {
                        callback.onFeedback(new BluetoothResult("opened", false));
                    }
                }
            }

        }
        if(connectedPeripheral == null && callback != null) {
            callback.onScanStopped();
        }
    }

    /**
     * Leaves isOpen and the listener as they are; isOpen is only cleared when services are
     * discovered.
     */
    private void resetState() {
        packetCount = 0;
        haveNonce = false;
        connectOnFind = false;
        isEcu = false;
        connectedPeripheral = null;
    }

    private String parseNonce(byte[] value) {
        return bytesToHex(value);
    }

    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High nibble first, so "0a1F" becomes {0x0A, 0x1F}; Character.digit returns -1 for a
            // non-hex character, and that value is folded into the byte with no error raised.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private String parseBytes(byte[] nonceBuf) {
        return "";
    }


    // CRC32 of the payload bytes, as the low four bytes in little-endian order
    private String getCrc (String payload) {
        CRC32 crc = new CRC32();
        byte[] bytes= hexStringToByteArray(payload);
        crc.update(bytes, 0, bytes.length);
        // CRC32 sits in the low 32 bits of the long, and longToBytes is big-endian, so bytes 4..8
        // hold it. For 0x12345678 they are 12 34 56 78, and after reversal the result is
        // "78563412".
        byte[] byteArr = reverse(Arrays.copyOfRange(longToBytes(crc.getValue()), 4, 8));

        return bytesToHex(byteArr);
    }

    private byte[] reverse(byte[] array) {
        // Swaps in place from both ends and returns the same array; a middle element of an
        // odd-length array stays put.
        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            byte t = array[j];
            array[j] = array[i];
            array[i] = t;
        }
        return array;
    }

    private void scanDevices(ArrayList<String> names) {
        if (central == null || callback == null) {
            return;
        }
        Log.e("scanDevices 296", names.toString() + "");
        String[] namesArr = new String[names.size()];
        namesArr = names.toArray(namesArr);
        // Called before every scan, in both scanDevices variants.
        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(namesArr);

        // Each call posts its own stop and none is cancelled, so a second scan started within the
        // timeout is stopped by the first timer. The method must run on a thread with a Looper.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("BLEHANDLER", "BLE STOPSCAN AFTER 3 SECS");

                central.stopScan();
                callback.onScanStopped();
            }
        }, scanTimeout);
    }

    private void scanDevices(String name) {
        if (central == null || callback == null) {
            return;
        }
        Log.e("scanDevices", name + "");
        central.startPairingPopupHack();
        String[] namesArr = new String[1];
        namesArr[0] = name;
        central.scanForPeripheralsWithNames(namesArr);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.stopScan();
                callback.onScanStopped();
            }
        }, scanTimeout);
    }

    public void scan(String name) {
        scanDevices(name);
    }

    public void scan(ArrayList<String> name) {
        scanDevices(name);
    }

    public void scanWithConnect(ArrayList<String> names) {
        // Stays true after the scan until resetState, so later discoveries also connect.
        connectOnFind = true;
        scanDevices(names);
    }

    public void scanECUWithConnect(ArrayList<String> names) {
        // Stays set until resetState, so later plain scans still report to onEcuDeviceList.
        isEcu = true;
        scanDevices(names);
    }

    public void stopScan() {
        // Stops only when a listener is set, and sends no onScanStopped; the timer from
        // scanDevices still fires later.
        if (central != null && callback != null) {
            central.stopScan();
        }
    }

    public void connectDevices(BluetoothPeripheral peripheral, int locktype, String deviceInfo) {
        Log.e("connectDevices", peripheral.toString() + "");
        // The result comes back through bluetoothCentralCallback, which stores the
        // ConnectedPeripheral.
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    public void disconnectDevice() {
        if (central != null && connectedPeripheral != null) {
            // Session state is not cleared here; that happens in onDisconnectedPeripheral or
            // onConnectionFailed.
            central.cancelConnection(connectedPeripheral.getPeripheral());
        }
    }

    public void resetAndDisconnect() {
        if (central != null && connectedPeripheral != null) {
            central.cancelConnection(connectedPeripheral.getPeripheral());
        }
        // Clears state at once instead of waiting for the disconnect callback, so sendPayload sees
        // no connection right away.
        resetState();
    }

    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking to unsigned keeps negative bytes valid as indexes, so -1 becomes "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private boolean isResponseSuccessful(byte[] value) {
        String status = bytesToHex(value);
        // The first four bytes as eight hex characters; for bytes 03 00 11 80 this is "03001180",
        // which sets isOpen.
        String errorCodeStr = status.substring(0, 8);
        Log.e("errorCodeStr", errorCodeStr + "");
        if (errorCodeStr.equals("03001180") || errorCodeStr.equals("03001280")) {
            isOpen = true;
        } else if (errorCodeStr.equals("03001100") || errorCodeStr.equals("03001200")) {
            // the next two bytes carry the battery level
            callback.onBatteryUpdate(status.substring(8, 12), "" + isOpen);
        }

        return isOpen;
    }

    private byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);

        // ByteBuffer defaults to big-endian, so the most significant byte comes first.
        buffer.putLong(x);

        return buffer.array();
    }

    // DER-encoded signature: skips the extra length byte when the sequence uses the long form
    public static String extractR(byte[] signature) throws Exception {
        // Bit 0x80 of byte 1 marks a long-form sequence length, which pushes the R tag from index
        // 2 to 3; the length follows the tag and the value starts two bytes later.
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];
        // DER drops leading zero bytes, so R and S are padded back to 64 hex digits (32 bytes each
        // for the secp256r1 key).
        return String.format("%064x", new BigInteger(Arrays.copyOfRange(signature, startR + 2, startR +2 + lengthR)));
    }

    public static String extractS(byte[] signature) throws Exception {
        int startR = (signature[1] & 0x80) != 0 ? 3 : 2;
        int lengthR = signature[startR + 1];

        // S starts right after R's tag, length and value. For 30 44 02 20 <32 bytes> 02 20 <32
        // bytes>, startR is 2, lengthR is 32 and startS is 36, so S's length is at index 37 and
        // its value starts at 38.
        int startS = startR + 2 + lengthR;
        int lengthS = signature[startS + 1];
        return String.format("%064x", new BigInteger(Arrays.copyOfRange(signature, startS +2, startS +2+ lengthS)));
    }

}
