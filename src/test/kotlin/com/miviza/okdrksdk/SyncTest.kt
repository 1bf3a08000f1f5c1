/*
 * Checks syncDevices: a device registered with code 482913 gets exactly mobile key 101. A device
 * registered with 700000, or the same device once the server answers success false, gets
 * DRK_noKeysWithThisDevice.
 */
package com.miviza.okdrksdk

import com.miviza.okdrksdk.enums.ErrorResults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : SdkHost() {
    @Test
    fun syncAnswersTheDevicesMobileKeys() {
        personalized("482913")
        drk.syncDevices()
        val result = await("syncResult")
        assertTrue(result.success)
        assertEquals(listOf(101), result.syncResponse?.data?.map { it.id })
    }

    @Test
    fun deviceWithoutKeysHasNoKeys() {
        personalized("700000")
        drk.syncDevices()
        assertEquals(ErrorResults.DRK_noKeysWithThisDevice, await("syncResult").errorResults)

        serverAnswersUnsuccessful()
        drk.syncDevices()
        assertEquals(ErrorResults.DRK_noKeysWithThisDevice, await("syncResult").errorResults)
    }
}
