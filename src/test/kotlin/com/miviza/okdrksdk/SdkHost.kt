/*
 * Tests call the SDK on the main thread and then wait in await, which idles the main looper until
 * the named callback appears in results. initialise gives the SDK a partner token and the local
 * server's address, and personalized adds a successful personalize on top of that. Modules made
 * with door must exist before a scan starts.
 */
package com.miviza.okdrksdk

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.miviza.okdrksdk.callbackmodule.OKDrkCallBack
import com.miviza.okdrksdk.enums.ResultReturn
import com.miviza.okdrksdk.helper.BleHandler
import com.miviza.okdrksdk.ok_manager.DrkManager
import com.miviza.okdrksdk.utility.Constants
import com.miviza.okdrksdk.utility.Utilities
import com.miviza.stubs.AndroidKeyStoreStub
import com.miviza.stubs.DoorModuleStub
import com.miviza.stubs.DrkServerStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for every test: Bluetooth on, the keystore and server stand-ins, fresh SDK
 * singletons, and an app callback that records each result in order.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkHost {
    lateinit var app: Application
    lateinit var server: DrkServerStub
    lateinit var drk: DrkManager
    /**
     * Set by serverAnswersUnsuccessful and stopped in stopHost.
     */
    private var unsuccessful: HttpServer? = null
    val results = ArrayList<Pair<String, ResultReturn>>()

    val appCallback = object : OKDrkCallBack {
        override fun initializeResult(result: ResultReturn) { results += "initializeResult" to result }
        override fun personalizationResult(result: ResultReturn) { results += "personalizationResult" to result }
        override fun syncResult(result: ResultReturn) { results += "syncResult" to result }
        override fun fetchDeviceDRKResult(result: ResultReturn) { results += "fetchDeviceDRKResult" to result }
        override fun scanningResult(result: ResultReturn) { results += "scanningResult" to result }
        override fun openResult(result: ResultReturn) { results += "openResult" to result }
    }

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        // set(null, null) works only because these fields are static; a renamed field makes
        // getDeclaredField throw NoSuchFieldException, which fails every test in setup.
        for (field in listOf("sSoleInstance", "callback", "connectedPeripheral")) {
            BleHandler::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        DrkManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // Clears the keys made in earlier tests, so none of their key pairs is found here.
        AndroidKeyStoreStub.register()
        server = DrkServerStub()
        drk = DrkManager.getInstance(app)
        drk.registerDRKModuleCallback(appCallback)
    }

    @After
    fun stopHost() {
        server.close()
        unsuccessful?.stop(0)
    }

    /** DRKInit as an app does it, then the stand-in server's address as base_url. */
    fun initialise() {
        drk.DRKInit(false, server.partnerToken)
        // Must come after DRKInit, which saves a base URL of its own, as InitialiseTest shows.
        Utilities.saveValue(Constants.BASE_URL, server.url, app)
    }

    /** From here on the SDK asks a server that answers every request with 200 and success false. */
    fun serverAnswersUnsuccessful() {
        val answer = "{\"success\":false}".toByteArray()
        // Port 0 lets the system pick a free port, which is read back from address.port. The "/"
        // context matches every path, so each request gets 200 with success false.
        unsuccessful = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(200, answer.size.toLong()); exchange.responseBody.use { it.write(answer) } }
            start()
            Utilities.saveValue(Constants.BASE_URL, "http://127.0.0.1:${address.port}/", app)
        }
    }

    fun personalized(code: String = "482913") {
        initialise()
        drk.personalize(code)
        // check throws IllegalStateException when personalization fails, so a test that depends on
        // it stops here rather than at a later assertion.
        check(await("personalizationResult").success)
    }

    /** Runs the main looper until done, for up to 10 s. */
    fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Answers can come from other threads, such as the HTTP servers' handlers, so the loop
            // idles, checks and sleeps 10 ms in turn instead of idling once.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "no $what came" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper until the callback named has come, and takes it. */
    fun await(name: String): ResultReturn {
        var index = -1
        // Takes the oldest entry with that name and removes it. With results
        // [personalizationResult a, syncResult b], await("syncResult") returns b and leaves a, and
        // a second await for the same name waits for a new entry.
        idleUntil(name) { index = results.indexOfFirst { it.first == name }; index >= 0 }
        return results.removeAt(index).second
    }

    /** A door module in range; the nearer, the lower its number. */
    fun door(name: String, number: Int, opens: (String, String) -> Boolean = { _, _ -> true }) =
        DoorModuleStub(app, name, "C0:FF:EE:00:01:%02X".format(number), -40 - number, opens)

    /** Lets BleHandler's 3 s scan run out. */
    fun scanTimeout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
}
