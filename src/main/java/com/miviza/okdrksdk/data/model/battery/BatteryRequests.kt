/*
 * Mutable request of four nullable strings: battery, open_result, module_id, mobile_key_id.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryRequests(
    var battery: String?,
    var open_result: String?,
    var module_id: String?,
    var mobile_key_id: String?
)
