/*
 * Holds a Gson-parsed JSON reply: an OpenData payload under "data" and a "success" flag.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName
import com.miviza.okmobilekeysdk.data.model.testmodule.OpenData

/**
 * Both fields are nullable, so callers must handle missing keys.
 */
data class TestOpenResponse(
    @SerializedName("data")
    val data: OpenData? = null,
    @SerializedName("success")
    val success: Boolean? = null
)
