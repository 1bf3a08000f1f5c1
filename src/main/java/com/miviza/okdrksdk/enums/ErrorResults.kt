/*
 * Error kinds that a ResultReturn carries when success is false.
 */
package com.miviza.okdrksdk.enums

enum class ErrorResults {
    DRK_initializationError,
    DRK_deviceNotPersonalized,
    DRK_deviceAlreadyPersonalized,
    DRK_noKeysWithThisDevice,
    DRK_generalError
}
