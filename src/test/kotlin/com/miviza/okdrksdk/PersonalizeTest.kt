/*
 * Checks personalize against the local server: a known code registers the device once, and a
 * repeat is told the device is already personalized. An unknown code, a server answering success
 * false, a missing token or a signature by another key each give an error.
 */
package com.miviza.okdrksdk

import com.github.leonardoxh.keystore.CipherStorageFactory
import com.miviza.okdrksdk.enums.ErrorResults
import com.miviza.okdrksdk.enums.ResultReturn
import com.miviza.okdrksdk.ok_manager.DrkManager
import com.miviza.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PersonalizeTest : SdkHost() {
    @Test
    fun registersOnceThenFindsTheDeviceOnTheServer() {
        initialise()
        drk.personalize("482913")
        assertEquals(ResultReturn(true, "Device Personalized"), await("personalizationResult"))
        // The server keys its devices by the public key in the DrkAuth header, so this holds only
        // if the key kept as drk_public_key is the one the requests carried.
        assertTrue(server.hasDevice(CipherStorageFactory.newInstance(app).decrypt("drk_public_key")))

        drk.personalize("482913")
        assertEquals(ResultReturn(true, "DRK_deviceAlreadyPersonalized"), await("personalizationResult"))
    }

    @Test
    fun unknownCodeIsNotPersonalized() {
        initialise()
        drk.personalize("999999")
        assertEquals(ErrorResults.DRK_deviceNotPersonalized, await("personalizationResult").errorResults)
    }

    @Test
    fun deviceTheServerDoesNotKnowIsNotPersonalized() {
        personalized()
        serverAnswersUnsuccessful()
        drk.personalize("482913")
        assertEquals(ErrorResults.DRK_deviceNotPersonalized, await("personalizationResult").errorResults)
    }

    @Test
    fun noTokenIsAnInitializationError() {
        drk.personalize("482913")
        assertEquals(ErrorResults.DRK_initializationError, await("personalizationResult").errorResults)
    }

    @Test
    fun requestSignedByAnotherKeyIsRefused() {
        personalized()
        // the keystore loses the registered key: a new manager signs with a new one
        AndroidKeyStoreStub.register()
        drk = DrkManager(app).apply { registerDRKModuleCallback(appCallback) }
        initialise()
        // The server checks each signature against the public key named in the DrkAuth header and
        // answers 401 when the check fails, which must surface here as DRK_deviceNotPersonalized.
        drk.personalize("482913")
        assertEquals(ErrorResults.DRK_deviceNotPersonalized, await("personalizationResult").errorResults)
    }
}
