package com.miviza.okmobilekeysdk.data.model.testmodule

/**
 * The field order and names are those of the body text that getKey signs, so Gson's text of this
 * object is the signed text.
 */
data class TestOpenRequest(
    val payload: String?,
    val module_id: String?,
    val mobile_key_id: String?
)
