/*
 * Response wrapper pairing an optional Battery payload with a nullable success flag.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryResponses(
    val `data`: Battery?,
    val success: Boolean?
)
