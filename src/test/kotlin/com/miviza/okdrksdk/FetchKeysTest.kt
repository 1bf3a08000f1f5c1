/*
 * Checks what DrkManager.fetchKeys answers and saves for a personalized device: the room titles it
 * reports, the saved key response, the room list pairing module macs with rooms, and the property
 * id. It also covers a key of another device, a server answer marked unsuccessful, and a fetch
 * without a network.
 */
package com.miviza.okdrksdk

import android.content.Context
import android.net.ConnectivityManager
import com.miviza.okdrksdk.enums.ErrorResults
import com.miviza.okdrksdk.utility.Utilities
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FetchKeysTest : SdkHost() {
    @Test
    fun fetchAnswersRoomTitlesAndSavesTheKey() {
        personalized()
        drk.fetchKeys(101)
        val result = await("fetchDeviceDRKResult")

        // Gym is listed once, though the saved room list gives it two modules.
        assertEquals(listOf("Room 204", "Gym"), result.availableRoomList)
        assertTrue(Utilities.getValue("fetch_key_response", "", app)!!.contains("\"m-gym-2\""))
        assertEquals(
            listOf(RoomModules("OK:2041A7", "Room 204"), RoomModules("OK:0G1B42", "Gym"), RoomModules("OK:0G2C19", "Gym")),
            Utilities.getArrayList("array_room_list", app)
        )
        // Read straight from the "okdrksdk" preferences file, since Utilities has no int getter.
        assertEquals(7, app.getSharedPreferences("okdrksdk", Context.MODE_PRIVATE).getInt("property_id", 0))
    }

    @Test
    fun anotherDevicesKeyIsRefused() {
        personalized("482913")
        drk.fetchKeys(102)
        assertEquals(ErrorResults.DRK_generalError, await("fetchDeviceDRKResult").errorResults)

        // The second refusal comes from the server's unsuccessful answer, with the same error kind
        // as the foreign key id.
        serverAnswersUnsuccessful()
        drk.fetchKeys(101)
        assertEquals(ErrorResults.DRK_generalError, await("fetchDeviceDRKResult").errorResults)
    }

    @Test
    fun offlineAnswersFailureAndScans() {
        personalized()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, Utilities.isOnline gives false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        drk.fetchKeys(101)
        assertFalse(await("fetchDeviceDRKResult").success)
        // The failed offline fetch is followed by a scan, which ends with a successful
        // scanningResult once scanTimeout has run.
        scanTimeout()
        assertTrue(await("scanningResult").success)

        // back online, the fetch saves the modules' macs again
        shadowOf(connectivity).setActiveNetworkInfo(network)
        drk.fetchKeys(101)
        assertTrue(await("fetchDeviceDRKResult").success)
        // Three modules: one in Room 204 and two in Gym.
        assertEquals(3, Utilities.getArrayList("array_room_list", app)?.size)
    }
}
