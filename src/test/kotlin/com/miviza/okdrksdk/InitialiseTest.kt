/*
 * Calls DRKInit directly rather than SdkHost's initialise(), which would overwrite the base URL
 * afterwards. It checks the success answer, the partner token kept under partner_token in the
 * cipher storage, and the base URL that was saved.
 */
package com.miviza.okdrksdk

import com.github.leonardoxh.keystore.CipherStorageFactory
import com.miviza.okdrksdk.utility.Constants
import com.miviza.okdrksdk.utility.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InitialiseTest : SdkHost() {
    @Test
    fun initialiseStoresTokenAndBaseUrlAndAnswers() {
        drk.DRKInit(false, "pt-harbour-hotel-7f3a")

        assertTrue(await("initializeResult").success)
        assertEquals("pt-harbour-hotel-7f3a", CipherStorageFactory.newInstance(app).decrypt("partner_token"))
        assertEquals("https://drk.service.example/", Utilities.getValue(Constants.BASE_URL, "", app))
    }
}
