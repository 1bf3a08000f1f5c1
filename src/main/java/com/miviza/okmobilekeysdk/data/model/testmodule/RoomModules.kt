package com.miviza.okmobilekeysdk.data.model.testmodule

/**
 * One module's mac paired with the title of the room it belongs to.
 */
data class RoomModules(
    val mac: String?,
    val room: String?
)
