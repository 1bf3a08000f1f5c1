/*
 * Holds three nullable values; equality and copy() compare and copy all three.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class JoinData(
    val id: Int?,
    val mobile_key_id: Int?,
    val room_id: String?
)
