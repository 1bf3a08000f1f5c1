/*
 * Five nullable string fields, including public_key; none is parsed or checked here.
 */
package com.miviza.okdrksdk.data.model.personalize

data class Devices(
    val created: String?,
    val id: String?,
    val modified: String?,
    val partner_id: String?,
    val public_key: String?
)
