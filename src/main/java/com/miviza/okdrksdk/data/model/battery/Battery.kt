/*
 * Holds the optional message carried in a battery response's data field.
 */
package com.miviza.okdrksdk.data.model.battery

data class Battery(
    val message: String?
)
