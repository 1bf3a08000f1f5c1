/*
 * Retrofit declarations of the five DRK server calls: register the device, look up its
 * personalization, list its mobile keys, fetch one key by id, and obtain an open payload. Every
 * call carries the same three headers, Partner-Token, Authorization and Date, with values the
 * caller supplies; Retrofit leaves out a header whose value is null. Responses are parsed by the
 * Gson converter that Utilities.getRetrofit installs.
 */
package com.miviza.okdrksdk.data.Api

import com.miviza.okdrksdk.data.model.OpenResponse
import com.miviza.okdrksdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okdrksdk.data.model.personalize.DeviceRegistrationResponse
import com.miviza.okdrksdk.data.model.personalize.DevicesResponse
import com.miviza.okdrksdk.data.model.personalize.PersonalizeRequest
import com.miviza.okdrksdk.data.model.sync.SyncResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The DRK server's calls. Each path is the one DrkManager signs, relative to the saved base_url;
 * the signature header is "DrkAuth <public key>:<signature>" over the same date that is sent.
 */
interface WebService {
    @POST("api/sdk/guest/devices/register")
    fun devicePersonalize(
        @Header("Partner-Token") partnerToken: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body request: PersonalizeRequest
    ): Call<DeviceRegistrationResponse?>

    /**
     * A GET on the same path that registration posts to.
     */
    @GET("api/sdk/guest/devices")
    fun checkDevicePersonalize(
        @Header("Partner-Token") partnerToken: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?
    ): Call<DevicesResponse?>

    @GET("api/sdk/guest/mobile_keys")
    fun getSync(
        @Header("Partner-Token") partnerToken: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?
    ): Call<SyncResponse?>

    /**
     * {id} is filled from the id argument: fetchKeys(101) requests api/sdk/guest/mobile_keys/101
     * under the base URL.
     */
    @GET("api/sdk/guest/mobile_keys/{id}")
    fun fetchKeys(
        @Header("Partner-Token") partnerToken: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Path("id") id: Int?
    ): Call<FetchKeyResponse?>

    @POST("api/sdk/guest/mobile_keys/open")
    fun openModule(
        @Header("Partner-Token") partnerToken: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body request: TestOpenRequest?
    ): Call<OpenResponse?>
}
