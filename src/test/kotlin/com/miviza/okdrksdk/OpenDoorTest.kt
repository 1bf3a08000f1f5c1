/*
 * Runs the open flow against door modules built on Robolectric's Bluetooth shadows and checks the
 * openResult it ends in. The result is a success when the module accepts the payload, and a
 * failure when the module refuses it or getKey gets no payload.
 */
package com.miviza.okdrksdk

import android.content.Context
import android.net.ConnectivityManager
import com.miviza.okdrksdk.enums.ErrorResults
import com.miviza.okdrksdk.enums.ResultReturn
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest
import com.miviza.stubs.DoorModuleStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OpenDoorTest : SdkHost() {
    /**
     * Personalizes, fetches key 101, scans for "Room 204", lets the scan run out and connects.
     * Door modules must be built before this runs, since each one adds its scan result when it is
     * constructed.
     */
    private fun openRoom204(): ResultReturn {
        personalized()
        drk.fetchKeys(101)
        await("fetchDeviceDRKResult")
        drk.scanDevices("Room 204")
        scanTimeout()
        drk.connectDevices("Room 204")
        return await("openResult")
    }

    @Test
    fun doorOpensWithTheServersPayload() {
        DoorModuleStub.forServer(app, server)
        assertEquals(ResultReturn(true, "open door success"), openRoom204())
    }

    @Test
    fun payloadTheDoorRefusesIsAFailure() {
        door("OK:2041A7", 1) { _, _ -> false }
        assertEquals(ResultReturn(false, "open door failure"), openRoom204())
    }

    @Test
    fun noPayloadFromTheServerIsAFailure() {
        personalized()
        // Three requests must each give DRK_generalError: one naming m-305, one naming m-204 while
        // the server answers success false, and one with no active network as well, because the
        // unsuccessful server stays in place.
        drk.getKey(TestOpenRequest("00112233", "m-305", "101"), drk)
        assertEquals(ErrorResults.DRK_generalError, await("openResult").errorResults)

        serverAnswersUnsuccessful()
        drk.getKey(TestOpenRequest("00112233", "m-204", "101"), drk)
        assertEquals(ErrorResults.DRK_generalError, await("openResult").errorResults)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        drk.getKey(TestOpenRequest("00112233", "m-204", "101"), drk)
        assertEquals(ErrorResults.DRK_generalError, await("openResult").errorResults)
    }
}
