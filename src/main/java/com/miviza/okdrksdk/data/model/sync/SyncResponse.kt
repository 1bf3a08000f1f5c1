package com.miviza.okdrksdk.data.model.sync

import com.miviza.okdrksdk.data.model.fetchKey.FetchData
import java.util.ArrayList

/**
 * data lists the device's mobile keys; an id from it is what fetchKeys takes.
 */
data class SyncResponse(
    val data: ArrayList<FetchData>?,
    val success: Boolean?
)
