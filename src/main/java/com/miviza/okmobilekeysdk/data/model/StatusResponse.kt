/*
 * Top-level status reply that wraps the StatusDataResponse payload beside a nullable success flag.
 */
package com.miviza.okmobilekeysdk.data.model

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("data") val data: StatusDataResponse? = null,
    @SerializedName("success") val success: Boolean? = null
)
