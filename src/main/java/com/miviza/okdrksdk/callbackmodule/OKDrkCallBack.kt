/*
 * The app's side of the SDK: each step started on DrkManager answers on the method named for it,
 * with a ResultReturn; the example waits for each answer before starting the next step.
 */
package com.miviza.okdrksdk.callbackmodule

import com.miviza.okdrksdk.enums.ResultReturn

/**
 * Implemented by the app and handed to DrkManager.registerDRKModuleCallback.
 */
interface OKDrkCallBack {
    fun initializeResult(result: ResultReturn)
    fun personalizationResult(result: ResultReturn)
    fun syncResult(result: ResultReturn)
    fun fetchDeviceDRKResult(result: ResultReturn)
    fun scanningResult(result: ResultReturn)
    fun openResult(result: ResultReturn)
}
