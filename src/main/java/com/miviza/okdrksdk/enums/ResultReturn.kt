package com.miviza.okdrksdk.enums

import com.miviza.okdrksdk.data.model.sync.SyncResponse
import java.util.ArrayList

/**
 * What every OKDrkCallBack method gets: success, a message, and on failure an error; sync and
 * fetch add their answer.
 */
data class ResultReturn(
    val success: Boolean,
    val message: String? = null,
    val errorResults: ErrorResults? = null,
    val errorMessage: String? = null,
    val syncResponse: SyncResponse? = null,
    val availableRoomList: ArrayList<String>? = null
)
