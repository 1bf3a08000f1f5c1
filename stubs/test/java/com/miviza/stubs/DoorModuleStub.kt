// STAND-IN: a door's BLE module, a device that can't be had here; see README.
// It drives Robolectric's Bluetooth shadows: it advertises under its name, accepts a connection,
// offers the OK service, sends a fresh nonce once notifications are on, checks each frame written to
// rx (header and CRC32) and whether the payload opens for its nonce, and answers with a status.
package com.miviza.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

class DoorModuleStub(
    context: Context,
    val name: String,
    address: String,
    rssi: Int,
    private val opens: (nonce: String, payload: String) -> Boolean
) {
    /** The nonce of the current connection, and the last whole payload received, in hex. */
    var nonce: String? = null
        private set
    var received: String? = null
        private set
    private var firstFrame: String? = null
    private val main = Handler(Looper.getMainLooper())
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice(address)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))
    }

    private fun accept(gatt: BluetoothGatt) {
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(rx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                app.onDescriptorWrite(gatt, descriptor, status)
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    val fresh = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
                    nonce = fresh
                    main.post { send(gatt, notify, fresh) }
                }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val frame = shadow.latestWrittenBytes
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == RX) {
                    answer(hex(frame))?.let { status -> main.post { send(gatt, notify, status) } }
                }
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(gatt, characteristic, value)
        })
        main.post { shadow.notifyConnection(device.address) }
    }

    /** The status for a frame, or null while the second of two frames is awaited. */
    private fun answer(frame: String): String? {
        val body = when (frame.take(4)) {
            "0300" -> frame.drop(4)
            "0000" -> {
                firstFrame = frame.drop(4)
                return null
            }
            "0201" -> (firstFrame ?: return REFUSED) + frame.drop(4)
            else -> return REFUSED
        }
        firstFrame = null
        val payload = body.dropLast(8)
        received = payload
        val open = body.takeLast(8) == crc(payload) && opens(nonce ?: "", payload)
        return if (open) OPENED else REFUSED
    }

    @Suppress("DEPRECATION")
    private fun send(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: String) {
        val bytes = bytes(value)
        characteristic.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("eee20001-5242-4c88-9e57-86b154322679")
        val RX: UUID = UUID.fromString("eee20002-5242-4c88-9e57-86b154322679")
        val NOTIFY: UUID = UUID.fromString("eee20003-5242-4c88-9e57-86b154322679")
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Status notifications: the door opened, or the payload was refused; both carry the battery. */
        const val OPENED = "030011805a00"
        const val REFUSED = "030011005a00"

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** CRC32 of the payload's bytes, low four bytes in little-endian order. */
        fun crc(payload: String): String {
            val value = CRC32().apply { update(bytes(payload)) }.value
            return (0 until 4).joinToString("") { "%02x".format((value shr (8 * it)) and 0xff) }
        }

        /** One module per module of the server's data file, each opening by the server's rule. */
        fun forServer(context: Context, server: DrkServerStub) = server.modules.mapIndexed { i, module ->
            DoorModuleStub(context, module.mac, "C0:FF:EE:00:00:%02X".format(i + 1), -50 - 5 * i) { nonce, payload ->
                server.opens(module.mac, nonce, payload)
            }
        }
    }
}
