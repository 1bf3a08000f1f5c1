/*
 * Checks what scanning for "Room 204" reports: two successful scanningResult callbacks when three
 * modules are in range, and an openResult failure when none is.
 */
package com.miviza.okdrksdk

import com.miviza.okdrksdk.enums.ResultReturn
import org.junit.Assert.assertEquals
import org.junit.Test

class ScanTest : SdkHost() {
    @Test
    fun scanMapsFoundModulesToTheFetchedRooms() {
        personalized()
        drk.fetchKeys(101)
        await("fetchDeviceDRKResult")
        door("OK:2041A7", 1)
        door("OK:0G2C19", 2)
        door("OK:FF0000", 3)
        // Drops whatever has been recorded so far, so the list compared below holds only the
        // scan's callbacks.
        results.clear()

        drk.scanDevices("Room 204")
        scanTimeout()

        assertEquals(listOf("scanningResult" to ResultReturn(true), "scanningResult" to ResultReturn(true)), results)
    }

    @Test
    fun nothingInRangeIsAnOpenFailure() {
        drk.scanDevices("Room 204")
        scanTimeout()
        assertEquals(ResultReturn(false, null, null, "open door failure"), await("openResult"))
    }
}
