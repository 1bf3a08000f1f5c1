/*
 * Stores SDK settings as strings, booleans, ints and Gson text in one private SharedPreferences
 * file, and builds the network pieces from them. getRetrofit reads the base URL saved under
 * Constants.BASE_URL each time it is called, so that value must be saved before a request is
 * built, as the example does right after DRKInit. The date helper, error toast and connectivity
 * check serve the requests made through that Retrofit.
 */
package com.miviza.okdrksdk.utility

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.miviza.okmobilekeysdk.data.model.StatusResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModules
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Settings kept in the app's private preferences under the Constants keys, and the SDK's network
 * helpers.
 */
object Utilities {
    /**
     * FetchKeysTest opens this same file name to read property_id, so renaming it strands every
     * saved value.
     */
    private const val PREFERENCES = "okdrksdk"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * apply writes to disk in the background, but later reads through the same SharedPreferences
     * see the value at once.
     */
    fun saveValue(key: String, value: String?, context: Context) =
        preferences(context).edit().putString(key, value).apply()

    fun saveValue(key: String, value: Boolean, context: Context) =
        preferences(context).edit().putBoolean(key, value).apply()

    fun saveValue(key: String, value: Int, context: Context) =
        preferences(context).edit().putInt(key, value).apply()

    fun getValue(key: String, defaultValue: Boolean, context: Context): Boolean =
        preferences(context).getBoolean(key, defaultValue)

    fun getValue(key: String, defaultValue: String, context: Context): String? =
        preferences(context).getString(key, defaultValue)

    fun saveArrayList(list: ArrayList<RoomModules>, key: String, context: Context) =
        saveValue(key, Gson().toJson(list), context)

    fun getArrayList(key: String, context: Context): ArrayList<RoomModules>? {
        // With nothing saved the result is null, not an empty list.
        val json = preferences(context).getString(key, null) ?: return null
        return Gson().fromJson(json, object : TypeToken<ArrayList<RoomModules>>() {}.type)
    }

    /** Retrofit on the saved base_url; its callbacks run on the main thread. */
    fun getRetrofit(context: Context): Retrofit {
        // Responses are delivered by posting to the main looper, so under Robolectric they arrive
        // only when that looper is idled.
        val mainThread = Handler(Looper.getMainLooper())
        // Retrofit requires the base URL to end in '/', which also makes WebService's relative
        // paths resolve under it; with nothing saved the empty string is passed on.
        return Retrofit.Builder()
            .baseUrl(getValue(Constants.BASE_URL, "", context) ?: "")
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
    }

    /**
     * The current UTC date and time to the minute. Each request signs one call's text and sends
     * another's, so both must agree within the same minute.
     */
    fun convertedCurrentDate(): String {
        // The minute is the finest unit, so a time of 14:05:59 UTC formats as ...T14:05Z, and a
        // signature made then would not match a Date header taken a second later, at ...T14:06Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
        // Set explicitly because the formatter would otherwise use the device's time zone;
        // Locale.US keeps the digits ASCII.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /** Shows the message of an error body shaped like StatusResponse. */
    fun handleApiError(errorBody: ResponseBody?, context: Context) {
        val message = try {
            // An empty body parses to null and shows nothing; text that is not JSON of that shape
            // also shows nothing, since JsonParseException is caught.
            Gson().fromJson(errorBody?.charStream(), StatusResponse::class.java)?.data?.message
        } catch (e: JsonParseException) {
            null
        }
        message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives false; FetchKeysTest clears the active network to take the
        // device offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
