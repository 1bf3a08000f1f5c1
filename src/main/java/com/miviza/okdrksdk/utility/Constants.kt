/*
 * Keeps process-wide mutable timer and ECU connection flags beside fixed string constants, in one
 * singleton object so every caller shares the same values.
 */
package com.miviza.okdrksdk.utility

object Constants {

    /**
     * These flags are nullable vars starting at false, so readers must handle null as well as
     * false.
     */
    var IS_TIMER_RUNNING:Boolean? = false
    var IS_TIMER_FINISHED:Boolean? = false
    var IS_NEXT_ECU_CALLED:Boolean? = false
    var IS_ECU_CONNECTED:Boolean? = false
    var IS_ECU_CONNECTED_name:String? = ""
     /**
      * Unlike the vars above, these `const val` strings are compile-time constants inlined where
      * used.
      */
     const val BASE_URL="base_url"
    const val UUID_DRK="ISUNzEgkWe6KlZLhm3N8mpq0wRpIA/TDcCZO0d0U/RU="
    const val UUID_DRK_KEY="uuid_key"
    const val UUID_DRK_DEV="OZicQ52MVnrCv87sQgPYt1N2KPJPJbpZ7HNg89Pj3e4="
    const val FETCH_KEYS_RESPONSE="fetch_key_response"
    const val PARTNER_TOKEN="partner_token"
    const val OFFLINE_KEY_ELEVATOR="offline_key_elevator"
    const val MOBILE_KEY="mobile_key"
    const val PROPERTY_ID="property_id"
    const val ROOM_ARRAY_LIST="array_room_list"
    const val DRK_PUBLIC_KEY="drk_public_key"
    const val DEVICE_REGISTRED="device_registred"
    const val KEY_PAIR_ALIAS="ok-key-1"

}
