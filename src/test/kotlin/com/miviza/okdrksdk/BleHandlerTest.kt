/*
 * Drives BleHandler against door modules registered with door(), covering scanning, connecting,
 * payload framing and disconnection. The listener turns events into strings in events and collects
 * discovered peripherals in found, and the assertions compare these. connect() is the shared path:
 * scan for "OK:" names, connect to the last module found, then wait for its nonce. Waiting removes
 * the nonce event, so later assertions see only what follows.
 */
package com.miviza.okdrksdk

import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import com.miviza.okdrksdk.blessed.BluetoothPeripheral
import com.miviza.okdrksdk.helper.BleHandler
import com.miviza.okdrksdk.helper.BleListener
import com.miviza.okdrksdk.helper.BluetoothResult
import com.miviza.stubs.DoorModuleStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BleHandlerTest : SdkHost() {
    private val events = ArrayList<String>()
    private val found = ArrayList<BluetoothPeripheral>()
    private val listener = object : BleListener {
        override fun onNonce() { events += "nonce" }
        override fun onGetOfflineKey() {}
        override fun onFeedback(result: BluetoothResult) { events += "feedback ${result.type} ${result.isSuccessful}" }
        override fun onBatteryUpdate(battery: String?, isOpen: String?) {}
        override fun onScanStopped() { events += "scan stopped" }
        override fun onDeviceList(scanResult: ScanResult?, peripheral: BluetoothPeripheral) { found += peripheral }
        override fun onEcuDeviceList(scanResult: ScanResult?, peripheral: BluetoothPeripheral) { events += "ecu ${peripheral.name}" }
    }
    /**
     * Lazy, so the handler is created on first use inside each test.
     */
    private val ble by lazy { BleHandler.getInstance(app, listener) }

    private fun connect(): BluetoothPeripheral {
        ble.scan(arrayListOf("OK:"))
        idleUntil("a module") { found.isNotEmpty() }
        ble.connectDevices(found.last(), 0, "")
        // remove returns true only once the event is there, and takes it out, so "nonce" is no
        // longer in events afterwards.
        idleUntil("the nonce") { events.remove("nonce") }
        return found.last()
    }

    @Test
    fun scanReportsModulesByNameUntilTimeout() {
        door("OK:2041A7", 1)
        door("Headphones", 2)
        ble.scan(arrayListOf("OK:"))
        // Only the name containing "OK:" is reported, and the scan's end arrives once, as "scan
        // stopped".
        scanTimeout()
        assertEquals(listOf("OK:2041A7"), found.map { it.name })
        assertEquals(listOf("scan stopped"), events)
    }

    @Test
    fun longPayloadGoesInTwoFramesThatTheModuleAccepts() {
        // 300 hex digits, 150 bytes, which the test name says go in two frames.
        val payload = "5a".repeat(150)
        // The module accepts only the exact whole payload, so "feedback opened true" shows that
        // both frames were joined in order.
        val module = door("OK:2041A7", 1) { _, received -> received == payload }
        connect()
        ble.sendPayload(payload)
        idleUntil("feedback") { events.isNotEmpty() }
        assertEquals(listOf("feedback opened true"), events)
        assertEquals(payload, module.received)
    }

    @Test
    fun signedPayloadCarriesRAndSInTheirFullWidth() {
        // DER gives R without its leading zero byte, and S with a sign byte before its high bit
        val r = "00" + "1a".repeat(31)
        val s = "8b".repeat(32)
        // 30 44 opens a 68-byte sequence: 02 1f and 31 bytes of R, then 02 21, a 00 sign byte and
        // 32 bytes of S (2 + 31 + 2 + 33 = 68).
        val der = DoorModuleStub.bytes("3044021f" + r.drop(2) + "022100" + s)
        val module = door("OK:2041A7", 1)
        connect()
        ble.sendPayload("c0ffee", der)
        idleUntil("feedback") { events.isNotEmpty() }
        // R is restored to 32 bytes and S loses its sign byte, so each adds 64 hex digits after
        // the payload's 6.
        assertEquals("c0ffee$r$s", module.received)

        // an odd number of hex digits can't be framed: nothing is sent and the door is not opened
        events.clear()
        ble.sendPayload("c0ffe", der)
        // Asserted without idling, so the refusal is reported at once, within sendPayload.
        assertEquals(listOf("feedback opened false"), events)
        // The module still holds what the previous send delivered.
        assertEquals("c0ffee$r$s", module.received)
    }

    @Test
    fun scanWithConnectConnectsToWhatItFinds() {
        door("OK:2041A7", 1)
        ble.scanWithConnect(arrayListOf("OK:"))
        idleUntil("the nonce") { "nonce" in events }
        // scanWithConnect does not report through onDeviceList; found stays empty while the
        // handler connects by itself.
        assertTrue(found.isEmpty())
        assertEquals("OK:2041A7", ble.connectedPeripheral.peripheral.name)
    }

    @Test
    fun ecuScanReportsEcuModules() {
        door("OK:2041A7", 1)
        ble.scanECUWithConnect(arrayListOf("OK:"))
        idleUntil("an ECU module") { events.isNotEmpty() }
        // ECU scanning reports through onEcuDeviceList, not onDeviceList.
        assertEquals(listOf("ecu OK:2041A7"), events)
    }

    @Test
    fun disconnectAndResetEndTheConnection() {
        door("OK:2041A7", 1)
        val peripheral = connect()
        ble.disconnectDevice()
        // connectedPeripheral becomes null only once the disconnection has arrived, not when
        // disconnectDevice returns, hence the wait.
        idleUntil("the disconnection") { ble.connectedPeripheral == null }
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, peripheral.state)

        connect()
        ble.resetAndDisconnect()
        // This checks the peripheral from the first connect, which holds because BluetoothCentral
        // hands out one object per address.
        idleUntil("the disconnection") { peripheral.state == BluetoothProfile.STATE_DISCONNECTED }
        assertNull(ble.connectedPeripheral)
    }
}
