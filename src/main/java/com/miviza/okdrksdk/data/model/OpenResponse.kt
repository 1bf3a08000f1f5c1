package com.miviza.okdrksdk.data.model

/**
 * data is the open payload that the server computed for the module's nonce; it is written to the
 * module as it is.
 */
data class OpenResponse(
    val data: String?,
    val success: Boolean?
)
