/*
 * Top-level fetch-key response wrapping nullable FetchData and a nullable success flag.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchKeyResponse(
    val data: FetchData?,
    val success: Boolean?
)
