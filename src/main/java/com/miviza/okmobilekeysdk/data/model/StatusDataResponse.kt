/*
 * Gson model for the payload of a status reply. Each property reads the JSON key named in its
 * annotation, so "temp_token" fills tempToken. Every property is nullable and defaults to null, so
 * a reply may carry any subset of keys.
 */
package com.miviza.okmobilekeysdk.data.model

import com.google.gson.annotations.SerializedName

data class StatusDataResponse(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("code") val code: Int? = null,
    @SerializedName("temp_token") val tempToken: String? = null,
    @SerializedName("file") val file: String? = null,
    @SerializedName("line") val line: Int? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("version") val version: String? = null
)
