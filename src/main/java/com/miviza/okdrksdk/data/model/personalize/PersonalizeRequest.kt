/*
 * Carries a single nullable nonce string; null is allowed at construction.
 */
package com.miviza.okdrksdk.data.model.personalize

data class PersonalizeRequest(
    val nonce:String?
)
