/*
 * Wraps one non-null message string used as DeviceRegistrationResponse's payload.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceData(
    val message: String
)
