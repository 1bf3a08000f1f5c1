// The README's example: an app that opens a hotel door with the SDK. The host here is Robolectric,
// with the stand-ins of stubs/ for the DRK server, the Android keystore and the door modules.
// Run: mvn -q test-compile exec:exec [-Dcode=482913] [-Droom="Room 204"]
package com.miviza.example

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.miviza.okdrksdk.callbackmodule.OKDrkCallBack
import com.miviza.okdrksdk.enums.ResultReturn
import com.miviza.okdrksdk.ok_manager.DrkManager
import com.miviza.okdrksdk.utility.Constants
import com.miviza.okdrksdk.utility.Utilities
import com.miviza.stubs.AndroidKeyStoreStub
import com.miviza.stubs.DoorModuleStub
import com.miviza.stubs.DrkServerStub
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK answers through the main looper, which Robolectric advances only as far as next() idles
 * it.
 */
@RunWith(RobolectricTestRunner::class)
class OpenDoorExample : OKDrkCallBack {
    /**
     * Answers in arrival order; next() takes the first one with the wanted name and then clears
     * the list, dropping any that came with it.
     */
    private val answers = ArrayList<Pair<String, ResultReturn>>()

    private fun answer(name: String, result: ResultReturn) {
        println("$name: $result")
        answers += name to result
    }

    /**
     * Every answer is recorded by name; scanningResult is recorded but never awaited here.
     */
    override fun initializeResult(result: ResultReturn) = answer("initializeResult", result)
    override fun personalizationResult(result: ResultReturn) = answer("personalizationResult", result)
    override fun syncResult(result: ResultReturn) = answer("syncResult", result)
    override fun fetchDeviceDRKResult(result: ResultReturn) = answer("fetchDeviceDRKResult", result)
    override fun scanningResult(result: ResultReturn) = answer("scanningResult", result)
    override fun openResult(result: ResultReturn) = answer("openResult", result)

    /** Runs the main looper until the SDK has answered through the callback named. */
    private fun next(name: String): ResultReturn? {
        // Ten seconds of wall time, polled every 10 ms; a missing answer gives null, which the ?.
        // chains and != true checks below treat as failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.firstOrNull { it.first == name }?.let { answers.clear(); return it.second }
            Thread.sleep(10)
        }
        println("no $name came")
        return null
    }

    @Test
    fun openADoor() {
        // Defaults for runs without -Dcode or -Droom; code goes to personalize, and room to
        // scanDevices and connectDevices.
        val code = System.getProperty("code", "482913")
        val room = System.getProperty("room", "Room 204")
        val app = RuntimeEnvironment.getApplication()

        // The host: Bluetooth on, the keystore, the DRK server and a door module for each module.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        AndroidKeyStoreStub.register()
        var opened = false
        // use closes the server when the block ends, including the early return@use exits; opened
        // then stays false and the assertion fails.
        DrkServerStub().use { server ->
            DoorModuleStub.forServer(app, server)

            // The app.
            val drk = DrkManager.getInstance(app)
            drk.registerDRKModuleCallback(this)
            drk.DRKInit(false, server.partnerToken)
            // getRetrofit reads this preference each time it builds Retrofit, so it only has to be
            // saved before personalize.
            Utilities.saveValue(Constants.BASE_URL, server.url, app)
            next("initializeResult")

            drk.personalize(code)
            if (next("personalizationResult")?.success != true) return@use
            drk.syncDevices()
            val keys = next("syncResult")?.syncResponse?.data ?: return@use
            // The first listed key is fetched; FetchKeysTest shows the fetch saves the room list
            // that pairs module macs with room titles.
            drk.fetchKeys(keys.first().id)
            if (next("fetchDeviceDRKResult")?.success != true) return@use
            drk.scanDevices(room)
            // Three seconds of looper time for the scan to find the room's modules before
            // connecting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
            drk.connectDevices(room)
            // Only a successful openResult counts as opened.
            opened = next("openResult")?.success == true
        }
        assertTrue("the door did not open", opened)
    }
}

fun main() {
    // Runs the test class through JUnitCore so the example starts with exec; the exit code is 0
    // only when it passed.
    val result = JUnitCore.runClasses(OpenDoorExample::class.java)
    result.failures.forEach { println(it.message ?: it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
