/*
 * Both the Devices payload and success may be null, so callers must check each.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DevicesResponse(
    val data: Devices?,
    val success: Boolean?
)
