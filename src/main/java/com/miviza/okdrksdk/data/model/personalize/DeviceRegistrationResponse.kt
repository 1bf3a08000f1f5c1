/*
 * Pairs a non-null DeviceData payload with a non-null success flag.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceRegistrationResponse(
    val data: DeviceData,
    val success: Boolean
)
