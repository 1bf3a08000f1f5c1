/*
 * One module inside a FetchRoom, with mac, public_key, payload and a non-null weight.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchModule(
    val _joinData: JoinDataX?,
    val id: String?,
    val mac: String?,
    val public_key: String?,
    val payload: String?,
    val room: String?,
    val weight: Double
)
