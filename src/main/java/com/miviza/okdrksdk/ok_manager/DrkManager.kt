/*
 * Runs a door-key flow for a BLE lock module on behalf of a caller, and reports every outcome
 * through an OKDrkCallBack. DRKInit stores the partner token encrypted and binds the BLE handler.
 * personalize then loads or creates an EC key pair in AndroidKeyStore and registers its public key
 * with the server, while getSignature signs each request into a "DrkAuth pub:sig" header.
 * fetchKeys caches the key's rooms and module macs in preferences; scanDevices, onDeviceList and
 * onScanStopped match scanned peripherals to those saved macs. connectDevices picks a module for a
 * room; the BLE nonce then drives getKey, whose server payload is sent back over BLE and answered
 * in onFeedback.
 */
package com.miviza.okdrksdk.ok_manager

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.github.leonardoxh.keystore.CipherStorage
import com.github.leonardoxh.keystore.CipherStorageFactory
import com.google.gson.Gson
import com.miviza.okdrksdk.blessed.BluetoothPeripheral
import com.miviza.okdrksdk.callbackmodule.OKDrkCallBack
import com.miviza.okdrksdk.data.Api.WebService
import com.miviza.okdrksdk.data.model.personalize.DeviceRegistrationResponse
import com.miviza.okdrksdk.data.model.personalize.DevicesResponse
import com.miviza.okdrksdk.data.model.OpenResponse
import com.miviza.okdrksdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okdrksdk.data.model.fetchKey.FetchModule
import com.miviza.okdrksdk.data.model.personalize.PersonalizeRequest
import com.miviza.okdrksdk.data.model.sync.SyncResponse
import com.miviza.okdrksdk.enums.ErrorResults
import com.miviza.okdrksdk.enums.ResultReturn
import com.miviza.okdrksdk.helper.BleHandler
import com.miviza.okdrksdk.helper.BleListener
import com.miviza.okdrksdk.helper.BluetoothResult
import com.miviza.okdrksdk.utility.Utilities.convertedCurrentDate
import com.miviza.okdrksdk.utility.Utilities.getArrayList
import com.miviza.okdrksdk.utility.Utilities.getRetrofit
import com.miviza.okdrksdk.utility.Utilities.getValue
import com.miviza.okdrksdk.utility.Utilities.handleApiError
import com.miviza.okdrksdk.utility.Utilities.isOnline
import com.miviza.okdrksdk.utility.Utilities.saveArrayList
import com.miviza.okdrksdk.utility.Utilities.saveValue
import com.miviza.okmobilekeysdk.data.model.ModuleData
import com.miviza.okmobilekeysdk.data.model.testmodule.RoomModules
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the BleListener handed to BleHandler, so nonce, discovery, scan-stop and feedback events
 * arrive at the overrides below. Fields carry state between calls, so the order of calls matters:
 * fetchKeys, then scanDevices, then connectDevices with one of the reported room titles.
 */
class DrkManager(private val mApplication: Application) : BleListener {
    /**
     * Every report goes through this with ?., so results are dropped while no callback has been
     * registered.
     */
    private var mOKDrkCallBack: OKDrkCallBack? = null
    private var mGson: Gson? = null
    private var mKeyPairGenerator: KeyPairGenerator? = null
    /**
     * Loaded from the keystore alias "ok-key-1", or generated there, on first need by personalize
     * or getSignature.
     */
    private var mKeyPair: KeyPair? = null
    private var mKeyStore: KeyStore? = null
    private var mParameterSpec: KeyGenParameterSpec? = null
    private val mKnownPeripherals: HashMap<String, BluetoothPeripheral> = HashMap()
    private var mSelectedPeripherals: BluetoothPeripheral? = null
    private var mBleHandler: BleHandler? = null
    /**
     * Room titles shown to the caller. fetchKeys fills it from the server response, and
     * onScanStopped rebuilds it from the rooms actually seen in the scan.
     */
    private var mRoomList: ArrayList<String>? = null
    /**
     * One (mac, room title) entry per module of every fetched room. It is persisted under
     * "array_room_list" for onScanStopped.
     */
    private var mRoomListMac: ArrayList<RoomModules>? = null

    private var finalPubKey: String? = null
    private var mCipherStorage: CipherStorage? = null
    /**
     * Set by getMacFromLocal from the cached fetch response's data id. It is sent as mobile_key_id
     * in the open request.
     */
    private var mSelectedMobileKeyId: String? = null
    /**
     * Id of the module whose mac matched in getMacFromLocal. It is sent as module_id in the open
     * request.
     */
    private var mSelectedModuleId: String? = null
    private var mSelectedModuleList: ArrayList<FetchModule>? = null
    /**
     * Modules found in the current scan. It is replaced with an empty list by scanDevices; while
     * it is still null, onDeviceList keeps nothing.
     */
    private var mModuleList: ArrayList<ModuleData>? = null
    /**
     * Saved room entries kept by onScanStopped, at most one per room: the strongest-signal module.
     * getMacFromLocal takes a room's mac from here.
     */
    private var mModuleFilterList: ArrayList<RoomModules>? = null
    /**
     * Mac returned by getMacFromLocal for the room passed to connectDevices; null when no match
     * was found.
     */
    private var mSelectedRoomMac: String? = null
    private var drkRooms: ArrayList<String>? = null
    private var drkRoomsKeyData: ArrayList<String>? = null
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

    /**
     * Must run before personalize, syncDevices, fetchKeys and getKey. Those methods read the token
     * through mCipherStorage, which stays null until here, so calling them first reports
     * DRK_initializationError. The stored token is replaced on every call.
     */
    fun DRKInit(isForLive: Boolean, partnerToken: String?) {
        if (isForLive)
            saveValue("base_url", "https://drk.service.example/", mApplication)
        else
            saveValue("base_url", "https://drk.service.example/", mApplication)

        mGson = Gson()
        mCipherStorage = CipherStorageFactory.newInstance(mApplication)
        // Removing the entry first means the stored token is always the one passed to this latest
        // call.
        mCipherStorage?.removeKey("partner_token")
        mCipherStorage?.encrypt("partner_token", partnerToken)
        // Passes this manager as the listener, so BLE events from the handler come back to the
        // overrides in this class.
        mBleHandler = BleHandler.getInstance(mApplication, this)
        // initializeResult only reaches the caller if registerDRKModuleCallback was called before
        // DRKInit.
        if (mOKDrkCallBack != null) {
            mOKDrkCallBack?.initializeResult(ResultReturn(true))
        }
    }

    /**
     * Replaces any earlier callback. Results produced before this call are not replayed.
     */
    fun registerDRKModuleCallback(okDrkCallBack: OKDrkCallBack?) {
        mOKDrkCallBack = okDrkCallBack
    }

    /**
     * Chooses between registering the device and asking the server whether it is already
     * registered. The choice depends on whether a public key has been stored and on the
     * "device_registred" flag. The outcome arrives later through personalizationResult, because
     * both paths are asynchronous.
     */
    fun personalize(regId: String?) {
        // Set to true by a successful registration in devicePersonalize. Reset to false by any
        // failed check in checkDevicePersonalizedOnServer.
        val deviceRegistred = getValue("device_registred", false, mApplication)
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        if (mGson == null) {
            mGson = Gson()
        }
        // The key pair must exist before keyPairGen reads its public key. A new pair is generated
        // only when the keystore holds no private key under the alias.
        if (mKeyPair == null) {
            mKeyPair = getKeyPair()
            if (mKeyPair == null) {
                mKeyPair = generateKeyPair()
            }
        }
        // On first use drk_public_key is not yet stored, so this returns null. That is harmless,
        // because the value is used only in the else branch below, which requires a stored key.
        val mSignature = getSignature(
            "GET",
            null,
            "/api/sdk/guest/devices",
            convertedCurrentDate(),
            partnerToken
        )

        val pubKey = mCipherStorage?.decrypt("drk_public_key")
        Log.e("pubKey", pubKey.toString())
        // A missing token means DRKInit has not run or stored nothing. Nothing is sent in that
        // case.
        if (partnerToken == null) {
            mOKDrkCallBack?.personalizationResult(
                ResultReturn(
                    false,
                    errorResults = ErrorResults.DRK_initializationError
                )
            )
            return
        }
        // Example: on first launch pubKey is null, so the device registers. After that succeeds,
        // the key is stored and the flag is true, so later calls only verify with the server.
        // After a failed verification the flag is false again, so the next call registers again.
        if (pubKey == null || !deviceRegistred) {
            keyPairGen(regId);
        } else {
            this.checkDevicePersonalizedOnServer(mSignature);
        }
    }

    /**
     * Rebuilds the pair from the keystore entry "ok-key-1": the private key from the entry and the
     * public key from its certificate. Returns null when no private key is present or when any of
     * the caught keystore errors occurs.
     */
    protected fun getKeyPair(): KeyPair? {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
            keyStore.load(null)
            // The safe cast yields null for a missing entry or one that is not a private-key
            // entry, which makes the method return null.
            val entry = keyStore.getEntry(
                "ok-key-1",
                null
            ) as? KeyStore.PrivateKeyEntry
            val privateKey = entry?.privateKey
            val publicKey = keyStore.getCertificate("ok-key-1")?.publicKey
            // Return a key pair
            return if (privateKey == null) null else KeyPair(publicKey, privateKey)
        } catch (e: KeyStoreException) {
        } catch (e: CertificateException) {
        } catch (e: IOException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: UnrecoverableEntryException) {
        }
        return null
    }

    /**
     * Generates no key itself. It publishes the existing mKeyPair: the encoded public key is
     * stored first, because getSignature returns null while "drk_public_key" is absent. It then
     * signs the register request and hands off to devicePersonalize.
     */
    private fun keyPairGen(registrationId: String?) {
        Log.e("Device registered", "true")
        val partnerToken = mCipherStorage?.decrypt("partner_token");
        finalPubKey = getPublicKey(mKeyPair);
        // Removing the entry before encrypting means a key stored by an earlier registration is
        // replaced.
        mCipherStorage?.removeKey("drk_public_key")
        mCipherStorage?.encrypt("drk_public_key", finalPubKey)
        Log.e("finalPubKey", finalPubKey.toString())
        // The signed body is built by hand. For regId "abc" it is {"nonce":"abc"}, and a null
        // regId is written as "null" inside the quotes.
        val body = "{\"nonce\":\"$registrationId\"}"
        val mSignature = getSignature(
            "POST",
            body,
            "/api/sdk/guest/devices/register",
            convertedCurrentDate(),
            partnerToken
        );
        Log.e("MESSAGE", mSignature);
        devicePersonalize(registrationId, mSignature);
    }

    /**
     * Creates a P-256 (secp256r1) signing key inside AndroidKeyStore under "ok-key-1", the alias
     * getKeyPair reads later. The private key material stays in the keystore. Returns null on any
     * of the caught errors.
     */
    private fun generateKeyPair(): KeyPair? {

        try {
            val kpg =
                KeyPairGenerator.getInstance("EC", "AndroidKeyStore")

            val parameterSpec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                "ok-key-1",
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).run {
                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                // The keystore only allows digests authorized here. SHA-256 is required by the
                // SHA256withECDSA signing in getSignature.
                setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                build()
            }

            kpg.initialize(parameterSpec)

            return kpg.generateKeyPair()

        } catch (e: NoSuchAlgorithmException) {
        } catch (e: java.security.NoSuchProviderException) {
        } catch (e: InvalidAlgorithmParameterException) {
        }
        return null
    }

    /**
     * The X.509 encoding is a DER sequence of the algorithm identifier and a bit string. Element 1
     * is that bit string, the raw EC point. For a P-256 point in uncompressed form that is 65
     * bytes, giving 88 base64 characters without line breaks.
     */
    private fun getPublicKey(kp: KeyPair?): String {
        val publicKey = kp?.public
        val derKPub = DERSequence.getInstance(publicKey?.encoded)
        val ecPoint = derKPub.getObjectAt(1) as DERBitString
        return Base64.encodeToString(ecPoint.bytes, Base64.NO_WRAP)
    }

    /**
     * Posts the registration nonce along with the token, the signature and a date header.
     * Outcomes: a body with success=true sets "device_registred" and reports success. A body with
     * success=false, an HTTP 500, or any other error body (after handleApiError) reports
     * DRK_deviceNotPersonalized. A transport failure reports DRK_generalError.
     */
    fun devicePersonalize(
        registrationId: String?,
        signature: String?
    ) {
        Log.e("header signature", signature.toString())
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        val mService = getRetrofit(mApplication)
            .create(WebService::class.java)
        val req = PersonalizeRequest(registrationId)
        mService.devicePersonalize(
            partnerToken, signature, convertedCurrentDate(), req
        )
            .enqueue(object : Callback<DeviceRegistrationResponse?> {
                override fun onResponse(
                    call: Call<DeviceRegistrationResponse?>?,
                    response: Response<DeviceRegistrationResponse?>?
                ) {
                    // Retrofit gives a body for 2xx responses and an errorBody otherwise, so at
                    // most one of these two blocks reports. A 2xx response with an empty body
                    // reports nothing.
                    if (response?.body() != null) {
                        if (response.body()!!
                                .success == true
                        ) {
                            // With this flag saved, the next personalize call goes to
                            // checkDevicePersonalizedOnServer instead of registering again.
                            saveValue("device_registred", true, mApplication)
                            //call personalize success callback
                            mOKDrkCallBack?.personalizationResult(ResultReturn(true, "Device Personalized"))
                        } else {
                            //call personalize fail  callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_deviceNotPersonalized
                                )
                            )
                        }
                    }
                    if (response?.errorBody() != null) {
                        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            Log.e(
                                "error",
                                "someting went problem"
                            )

                            //call personalize fail  callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_deviceNotPersonalized
                                )
                            )
                        } else {
                            handleApiError(
                                response.errorBody(),
                                mApplication
                            )

                            //call personalize fail  callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_deviceNotPersonalized
                                )
                            )
                        }
                    }
                }

                override fun onFailure(
                    call: Call<DeviceRegistrationResponse?>,
                    t: Throwable?
                ) {
                    if (t != null) {
                        Log.e("verify code failure::", t.message ?: "")

                        //call failure callback
                        mOKDrkCallBack?.personalizationResult(
                            ResultReturn(
                                false,
                                errorResults = ErrorResults.DRK_generalError
                            )
                        )
                    }
                }
            })
    }

    /**
     * Verifies registration with a signed GET. A body with success=true reports success, with the
     * DRK_deviceAlreadyPersonalized name as the message. Every other outcome, including a network
     * failure, resets "device_registred" to false, so the next personalize registers again, and
     * reports DRK_deviceNotPersonalized.
     */
    fun checkDevicePersonalizedOnServer(signature: String?) {
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        val mService = getRetrofit(mApplication)
            .create(WebService::class.java)
        mService.checkDevicePersonalize(partnerToken, signature, convertedCurrentDate())
            .enqueue(object : Callback<DevicesResponse?> {
                override fun onResponse(
                    call: Call<DevicesResponse?>?,
                    response: Response<DevicesResponse?>
                ) {
                    if (response?.body() != null) {
                        if (response.body()!!
                                .success == true
                        ) {
                            //call personalize success callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    true,
                                    ErrorResults.DRK_deviceAlreadyPersonalized.name
                                )
                            )
                        } else {
                            // Clearing the flag is what sends the next personalize call down the
                            // registration path.
                            saveValue("device_registred", false, mApplication)
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(false, errorResults = ErrorResults.DRK_deviceNotPersonalized)
                            )
                        }
                    }
                    if (response?.errorBody() != null) {
                        saveValue("device_registred", false, mApplication)
                        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            Log.e(
                                "error",
                                "someting went problem"
                            )

                            //call personalize fail  callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_deviceNotPersonalized
                                )
                            )
                        } else {
                            handleApiError(
                                response.errorBody(),
                                mApplication
                            )

                            //call personalize fail  callback
                            mOKDrkCallBack?.personalizationResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_deviceNotPersonalized
                                )
                            )
                        }
                    }
                }

                override fun onFailure(
                    call: Call<DevicesResponse?>,
                    t: Throwable?
                ) {
                    if (t != null) {
                        saveValue("device_registred", false, mApplication)
                        Log.e("verify code failure::", t.message ?: "")
                        //call personalize fail  callback
                        mOKDrkCallBack?.personalizationResult(
                            ResultReturn(
                                false,
                                errorResults = ErrorResults.DRK_deviceNotPersonalized
                            )
                        )
                    }
                }
            })
    }

    /**
     * Fetches the device's mobile keys with a signed GET. A missing token is reported through
     * personalizationResult, not syncResult. A success passes the whole response body to
     * syncResult. success=false, non-500 errors and transport failures report
     * DRK_noKeysWithThisDevice; HTTP 500 reports DRK_generalError.
     */
    fun syncDevices() {
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        val mSignature = getSignature(
            "GET",
            null,
            "/api/sdk/guest/mobile_keys",
            convertedCurrentDate(),
            partnerToken
        )
        if (partnerToken == null) {
            mOKDrkCallBack?.personalizationResult(
                ResultReturn(
                    false,
                    errorResults = ErrorResults.DRK_initializationError
                )
            )
            return
        }
        val mService = getRetrofit(mApplication)
            .create(WebService::class.java)
        mService.getSync(partnerToken, mSignature, convertedCurrentDate())
            .enqueue(object : Callback<SyncResponse?> {
                override fun onResponse(
                    call: Call<SyncResponse?>?,
                    response: Response<SyncResponse?>
                ) {
                    if (response?.body() != null && response.body()!!
                            .success == true
                    ) {

                        //call sync success  callback
                        mOKDrkCallBack?.syncResult(
                            ResultReturn(
                                true,
                                "Sync success",syncResponse = response.body()
                            )
                        )
                    } else if (response?.body() != null) {
                        mOKDrkCallBack?.syncResult(
                            ResultReturn(false, errorResults = ErrorResults.DRK_noKeysWithThisDevice)
                        )
                    }
                    if (response?.errorBody() != null) {
                        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            Log.e(
                                "error",
                                "someting went problem"
                            )
                            //call sync fail  callback
                            mOKDrkCallBack?.syncResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_generalError
                                )
                            )
                        } else {
                            handleApiError(
                                response.errorBody(),
                                mApplication
                            )

                            //call sync fail  callback
                            mOKDrkCallBack?.syncResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_noKeysWithThisDevice
                                )
                            )
                        }
                    }
                }

                override fun onFailure(
                    call: Call<SyncResponse?>,
                    t: Throwable?
                ) {
                    if (t != null) {
                        Log.e("verify code failure::", t.message ?: "")
                        //call sync fail  callback
                        mOKDrkCallBack?.syncResult(
                            ResultReturn(
                                false,
                                errorResults = ErrorResults.DRK_noKeysWithThisDevice
                            )
                        )
                    }
                }
            })
    }

    /**
     * Returns null until "drk_public_key" has been stored, or when signing throws. Otherwise it
     * returns "DrkAuth <stored public key>:<base64 signature>". The message is method, endpoint,
     * the optional body, date and token, in that order. Any change to a part, the order or the
     * separator changes what is signed.
     */
    private fun getSignature(
        method: String,
        body: String?,
        endpoint: String,
        convertedCurrentDate: String?,
        partnerToken: String?
    ): String? {
        var finalSig: String? = null
        if (mKeyPair == null) {
            mKeyPair = getKeyPair()
            if (mKeyPair == null) {
                mKeyPair = generateKeyPair()
            }
        }

        val pubKey = mCipherStorage?.decrypt("drk_public_key")
        Log.e("pubKey", pubKey.toString())
        if (pubKey != null) {
            Log.e("Device checking", "true")
            // "\\n" in Kotlin is the two characters backslash and n, not a newline. For GET
            // /api/sdk/guest/mobile_keys with date D and token T, the message is
            // GET\n/api/sdk/guest/mobile_keys\nD\nT, with each \n being those two characters.
            var message = method + "\\n"
            message = message + endpoint + "\\n"
            // Only POST calls pass a body, so GET messages have four parts and POST messages have
            // five.
            if (body != null) {
                message = message + body + "\\n"
            }
            message = message + convertedCurrentDate + "\\n"
            message = message + partnerToken

            var result: String? = ""
            try {
                val s = Signature.getInstance("SHA256withECDSA")
                s.initSign(mKeyPair?.private)
                // Kotlin's toByteArray encodes as UTF-8, so those are the bytes being signed.
                s.update(message.toByteArray())
                val signature = s.sign()
                result = Base64.encodeToString(signature, Base64.NO_WRAP)
                Log.e("SIG", result)
                finalSig =
                    "DrkAuth $pubKey:$result"

            } catch (exc: NoSuchAlgorithmException) {
            } catch (exc: SignatureException) {
            } catch (exc: InvalidKeyException) {
            }
        }
        return finalSig
    }

    /**
     * Fetches one mobile key's rooms. The id goes straight into the signed path, and a null id is
     * written as "null". When offline, it reports DRK_generalError but still starts a scan. When
     * online, a successful response rebuilds mRoomList and mRoomListMac and caches data for
     * getMacFromLocal and onScanStopped.
     */
    fun fetchKeys(id: Int?) {
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        val mSignature = getSignature(
            "GET",
            null,
            "/api/sdk/guest/mobile_keys/" + id,
            convertedCurrentDate(),
            partnerToken
        )
        if (partnerToken == null) {
            mOKDrkCallBack?.personalizationResult(
                ResultReturn(
                    false,
                    errorResults = ErrorResults.DRK_initializationError
                )
            )
            return
        }
        val mService = getRetrofit(mApplication)
            .create(WebService::class.java)
        if (!isOnline(mApplication)) {
            mRoomList = ArrayList()
            // The offline list holds a single empty title. onScanStopped clears it before adding
            // the rooms seen in the scan.
            mRoomList?.add("")
            mOKDrkCallBack?.fetchDeviceDRKResult(
                ResultReturn(
                    false,
                    errorResults = ErrorResults.DRK_generalError
                )
            )
            // Scanning still works offline because onScanStopped matches peripherals against the
            // "array_room_list" saved by an earlier successful fetch.
            scanDevices("")
        } else {
            mService.fetchKeys(partnerToken, mSignature, convertedCurrentDate(), id)
                .enqueue(object : Callback<FetchKeyResponse?> {
                    override fun onResponse(
                        call: Call<FetchKeyResponse?>?,
                        response: Response<FetchKeyResponse?>
                    ) {
                        // Both lists are replaced together if either is null, and otherwise both
                        // are cleared. This runs on every response, including errors, so entries
                        // never accumulate across fetches.
                        if (mRoomList == null || mRoomListMac == null) {
                            mRoomList = ArrayList<String>()
                            mRoomListMac = ArrayList<RoomModules>()
                        } else {
                            mRoomList?.clear()
                            mRoomListMac?.clear()
                        }
                        if (response?.body() != null && response.body()!!
                                .success == true
                        ) {
                            val keyData = response.body()!!
                                .data
                            // Example: room "101" has modules with macs A and B, and room "102"
                            // has mac C. The result is mRoomList [101, 102] and mRoomListMac
                            // [(A,101), (B,101), (C,102)]. A room without a title is left out of
                            // mRoomList, but its modules are still added with a null room.
                            for (i in 0 until (keyData?.rooms?.size ?: 0)) {
                                val room = keyData?.rooms?.get(i)

                                room?.title?.let { mRoomList?.add(it) }
                                for (j in 0 until (room?.modules?.size ?: 0)) {
                                    val mac = room?.modules?.get(j)?.mac
                                    mRoomListMac?.add(RoomModules(mac, room?.title))
                                }
                            }

                            keyData?.property_id?.let {
                                saveValue("property_id", it, mApplication)
                            }

                            //save json value
                            val json = Gson().toJson(response.body())
                            // getMacFromLocal parses this full JSON later to find module ids and
                            // the key id, so it must hold the latest successful response.
                            saveValue("fetch_key_response", json, mApplication)

                            // onScanStopped reads this list back to map scanned peripheral names
                            // to room titles.
                            mRoomListMac.let { if (it != null) {
                                saveArrayList(
                                    it,
                                    "array_room_list",
                                    mApplication
                                )
                            } }

                            mOKDrkCallBack?.fetchDeviceDRKResult(
                                ResultReturn(
                                    true,
                                    "Fetch room successfully",
                                    availableRoomList = mRoomList
                                )
                            )

                        } else if (response?.body() != null) {
                            mOKDrkCallBack?.fetchDeviceDRKResult(
                                ResultReturn(false, errorResults = ErrorResults.DRK_generalError)
                            )
                        }
                        if (response?.errorBody() != null) {
                            if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                Log.e(
                                    "error",
                                    "someting went problem"
                                )
                                //call fetchdevide room fail callback
                                mOKDrkCallBack?.fetchDeviceDRKResult(
                                    ResultReturn(
                                        false,
                                        errorResults = ErrorResults.DRK_generalError
                                    )
                                )
                            } else {
                                handleApiError(
                                    response.errorBody(),
                                    mApplication
                                )
                                //call fetchdevide room Fail Callback
                                mOKDrkCallBack?.fetchDeviceDRKResult(
                                    ResultReturn(
                                        false,
                                        errorResults = ErrorResults.DRK_generalError
                                    )
                                )
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<FetchKeyResponse?>,
                        t: Throwable?
                    ) {
                        if (t != null) {
                            Log.e("verify code failure::", t.message ?: "")
                            //call fetchdevide room Fail Callback
                            mOKDrkCallBack?.fetchDeviceDRKResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_generalError
                                )
                            )
                        }
                    }
                })
        }
    }

    /**
     * Starts a fresh scan. Both scan lists are replaced with empty ones so onDeviceList and
     * onScanStopped work only on this scan's results. A connected peripheral is dropped before
     * scanning. The roomTitle argument plays no part in this.
     */
    fun scanDevices(roomTitle: String?) {
        mModuleList = ArrayList<ModuleData>()
        mModuleFilterList = ArrayList<RoomModules>()
        // The peripheral's BluetoothProfile state is read, and a disconnect is requested only when
        // it is fully connected.
        if (BleHandler.getInstance(mApplication, this).connectedPeripheral != null) {
            val deviceConnectionState =
                BleHandler.getInstance(mApplication, this).connectedPeripheral!!.peripheral
                    .state
            if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                BleHandler.getInstance(mApplication, this).disconnectDevice()
            }
        }
        BleHandler.getInstance(mApplication, this)?.scan("OK:")
    }

    /**
     * Resolves the room to a mac through getMacFromLocal, which also sets the module and key ids
     * used after the nonce arrives. It then connects to the first scanned module, strongest signal
     * first, whose advertised name equals that mac. If no scan has run yet, mModuleList is null
     * and nothing happens.
     */
    fun connectDevices(roomTitle: String?) {
        var deviceConnectionState = -1
        if (BleHandler.getInstance(mApplication, this).connectedPeripheral != null) {
            deviceConnectionState =
                BleHandler.getInstance(mApplication, this).connectedPeripheral!!.peripheral
                    .state

            if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                BleHandler.getInstance(mApplication, this).disconnectDevice()
            }
        }

        Log.e("connect", "connect")
        getValue("offline_key_elevator", "", mApplication)
        Log.e("roomTitle", roomTitle.toString())
        // getMacFromLocal depends on mModuleFilterList from the last onScanStopped, so the scan
        // must have finished before this call.
        mSelectedRoomMac = getMacFromLocal(roomTitle)
        Log.e("selectedMac", mSelectedRoomMac.toString())
        Toast.makeText(mApplication,"Selected mac: " + mSelectedRoomMac,Toast.LENGTH_LONG).show()
        mModuleList?.let {
            if (it.size > 0) {
                // Stored rssi values are absolute, so ascending order puts the strongest signal
                // first. For example, 40 (from -40 dBm) sorts before 70 (from -70 dBm).
                for (module in it.sortedWith(
                    compareBy { module -> module.rssi }
                )) {
                    // Each module checked before a match shows a "mac not found" toast. A match
                    // stops the loop at once.
                    if (module.scanResult?.device?.name == mSelectedRoomMac) {
                        Log.e("selectedMac", mSelectedRoomMac.toString())
                        BleHandler.getInstance(mApplication, this)
                            .connectDevices(module.bluetoothPeripheral, 0, "")
                        return
                    } else {
                        Toast.makeText(mApplication,"mac not found",Toast.LENGTH_LONG).show()
                        Log.e("selectedMac", "Not Found")
                    }
                }
            } else {
                Toast.makeText(mApplication,"selected mac is blank",Toast.LENGTH_LONG).show()
                Log.e("selectedMac", "blank")
            }
        }
    }

    /**
     * Reads the cached fetch response and first takes the mac of the first mModuleFilterList entry
     * whose room equals roomTitle. It then looks through the cached modules of rooms with that
     * title for that mac, and records the matching module's id. Returns null when no cache exists
     * or nothing matches.
     */
    private fun getMacFromLocal(roomTitle: String?): String? {
        var selectedMac: String? = null
        var roomFilterMac: String? = ""
        val fkResponseJson: String? = getValue("fetch_key_response", "", mApplication)
        if (fkResponseJson != null && !fkResponseJson.isEmpty()) {
            val fetchKeyResponse =
                Gson().fromJson(fkResponseJson, FetchKeyResponse::class.java)
            if (fetchKeyResponse != null) {
                // The key id is set whenever a cached response exists, even if no module is found
                // for the room.
                mSelectedMobileKeyId = fetchKeyResponse.data?.id?.toString()
                val rooms = fetchKeyResponse.data?.rooms
                Log.e("mModuleFilterList ", Gson().toJson(mModuleFilterList))
                // If no filter entry matches the room, roomFilterMac stays empty and the cached
                // module lookup below finds no usable mac.
                if (mModuleFilterList!=null && mModuleFilterList!!.size > 0) {
                    for (i in 0 until mModuleFilterList!!.size) {
                        val filterRoom = mModuleFilterList!![i].room
                        if (roomTitle.equals(filterRoom)) {
                            roomFilterMac = mModuleFilterList!![i].mac
                            Log.e("roomFilterMac ", "$roomFilterMac")
                            Log.e("room Filter ", "$filterRoom")
                            break
                        }
                    }
                }
                // Example: filter [(A,101)] with roomTitle "101", and cached room 101 has modules
                // A (id m1) and B (id m2). The result is mac A and mSelectedModuleId m1. If a mac
                // appears more than once, the last match wins.
                for (i in rooms?.indices!!) {
                    val room = rooms[i]
                    for (j in room.modules?.indices!!) {
                        if (room.title.equals(roomTitle)) {
                            if (room.modules!![j]?.mac
                                    .equals(roomFilterMac)
                            ) {
                                selectedMac = room.modules!![j]?.mac
                                mSelectedModuleId = room.modules!![j]?.id
                                Log.e("mModueIdN", "$mSelectedModuleId")
                                Log.e("mModuleIdN mac ", "$selectedMac")
                            }
                        }
                    }
                }
            }
        }
        return selectedMac
    }

    /**
     * BleHandler signals that the connected peripheral has supplied a nonce, which starts the
     * server open request.
     */
    override fun onNonce() {

        hitTestApi();

    }

    /**
     * Builds the open request from the connected peripheral's nonce and the module and key ids
     * chosen by getMacFromLocal. If connectDevices did not resolve a room, those ids are still
     * null or left over from an earlier selection.
     */
    private fun hitTestApi() {
        Toast.makeText(mApplication,"nonce callback",Toast.LENGTH_LONG).show()
        Log.e("hitTestApi", "hitTestApi")
        Log.e("mSelectedModuleId", mSelectedModuleId.toString())
        val bleHandler =
            BleHandler.getInstance(mApplication, this)

        val mConnectedPeripheral = bleHandler.connectedPeripheral
        val request = TestOpenRequest(
            mConnectedPeripheral?.nonce,
            mSelectedModuleId, mSelectedMobileKeyId
        );
        this.getKey(request, this);
    }

    override fun onGetOfflineKey() {
        Toast.makeText(mApplication,"offline key callback",Toast.LENGTH_LONG).show()
    }

    /**
     * Final step of an open: the peripheral's answer after sendPayload is mapped to openResult
     * with a success or failure message.
     */
    override fun onFeedback(result: BluetoothResult) {
        //call feedback callback
        if (result.isSuccessful) {
            mOKDrkCallBack?.openResult(
                ResultReturn(
                    result.isSuccessful,
                    "open door success"
                )
            )
        } else {
            mOKDrkCallBack?.openResult(
                ResultReturn(
                    result.isSuccessful,
                    "open door failure"
                )
            )
        }
    }

    /**
     * Asks the server to sign an open payload for the module, then forwards the returned data to
     * the peripheral through BleHandler.sendPayload. The peripheral's reply comes back through
     * onFeedback. A missing token is reported through personalizationResult. Server errors,
     * success=false and transport failures report DRK_generalError through openResult.
     */
    fun getKey(
        req: TestOpenRequest?,
        listener: BleListener?
    ) {
        val partnerToken = mCipherStorage?.decrypt("partner_token")
        // The signed body is written by hand in the order payload, module_id, mobile_key_id.
        // Example: nonce N, module m1, key 7 gives
        // {"payload":"N","module_id":"m1","mobile_key_id":"7"}. A null field is written as "null".
        var body = "{\"payload\":\"" + req?.payload + "\""
        body = "$body,\"module_id\":\"${req?.module_id}\""
        body = "$body,\"mobile_key_id\":\"${req?.mobile_key_id}\"}"
        val signature = getSignature(
            "POST",
            body,
            "/api/sdk/guest/mobile_keys/open",
            convertedCurrentDate(), partnerToken
        );
        if (partnerToken == null) {
            mOKDrkCallBack?.personalizationResult(
                ResultReturn(
                    false,
                    errorResults = ErrorResults.DRK_initializationError
                )
            )
            return
        }
        val mService = getRetrofit(mApplication)
            .create(WebService::class.java)
        // When offline, nothing is sent and a failure is reported.
        if (isOnline(mApplication)) {
            mService.openModule(partnerToken, signature, convertedCurrentDate(), req)
                .enqueue(object : Callback<OpenResponse?> {
                    override fun onResponse(
                        call: Call<OpenResponse?>?,
                        response: Response<OpenResponse?>
                    ) {
                        if (response?.body() != null && response.body()!!
                                .success == true
                        ) {
                            val payload = response.body()!!.data
                            Log.e("payload", payload.toString())
                            // A null data field is sent as an empty string. The handler is fetched
                            // with the caller's listener, which is this manager when called from
                            // hitTestApi.
                            BleHandler.getInstance(mApplication, listener)
                                ?.sendPayload(payload ?: "")
                        } else if (response?.body() != null) {
                            mOKDrkCallBack?.openResult(
                                ResultReturn(false, errorResults = ErrorResults.DRK_generalError)
                            )
                        }
                        if (response?.errorBody() != null) {
                            if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                Log.e(
                                    "error",
                                    "someting went problem"
                                )
                                //call open Fail Callback
                                mOKDrkCallBack?.openResult(
                                    ResultReturn(
                                        false,
                                        errorResults = ErrorResults.DRK_generalError
                                    )
                                )
                            } else {
                                handleApiError(
                                    response.errorBody(),
                                    mApplication
                                )
                                //call open Fail Callback
                                mOKDrkCallBack?.openResult(
                                    ResultReturn(
                                        false,
                                        errorResults = ErrorResults.DRK_generalError
                                    )
                                )
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<OpenResponse?>,
                        t: Throwable?
                    ) {
                        if (t != null) {
                            Log.e("verify code failure::", t.message ?: "")
                            //call open Fail Callback
                            mOKDrkCallBack?.openResult(
                                ResultReturn(
                                    false,
                                    errorResults = ErrorResults.DRK_generalError
                                )
                            )
                        }
                    }
                })
        } else {
            mOKDrkCallBack?.openResult(ResultReturn(false, errorResults = ErrorResults.DRK_generalError))
        }
    }

    override fun onBatteryUpdate(battery: String?, isOpen: String?) {
        Toast.makeText(mApplication,"Battery update callback",Toast.LENGTH_LONG).show()
    }

    /**
     * Runs when the scan ends. It first reports scanningResult(true), then maps scanned peripheral
     * names to saved room entries and reports a second scanningResult when any room matched. When
     * nothing was found or nothing matched, it reports "open door failure" through openResult
     * instead.
     */
    override fun onScanStopped() {
        mOKDrkCallBack?.scanningResult(ResultReturn(true))
        val savedRoomModules = getArrayList("array_room_list", mApplication)
        var room: String? = ""
        mModuleList?.let {
            if (it.isEmpty()) {

                mOKDrkCallBack?.openResult(ResultReturn(false, null, null, "open door failure"))
            }
            else{
                mRoomList?.clear();
                // Strongest first, so the first module seen for a room is the one kept in
                // mModuleFilterList.
                val sortedModules = it.sortedWith(compareBy { module -> module.rssi })
                for (item in sortedModules) {
                    Log.e(
                        "rssi", item.rssi.toString()
                    )
                    val macAddress: String? = item.bluetoothPeripheral?.name
                    // Each peripheral name is compared with the saved macs, and the first equal
                    // entry gives its room.
                    if (savedRoomModules != null) {

                        for (roomModule in savedRoomModules) {
                            if (roomModule.mac == macAddress) {
                                room = roomModule.room
                                // Example: scanned A=40, C=55, B=70, with saved (A,101), (C,102),
                                // (B,101). The filter keeps (A,101) and (C,102), and skips B
                                // because room 101 is already listed. If mRoomList is null because
                                // no fetch has run, no filter entries are kept and no rooms are
                                // collected.
                                if (mRoomList != null && !mRoomList!!.contains(
                                        room
                                    )
                                ) {
                                    mModuleFilterList?.add(roomModule)
                                }
                                room?.let { roomName -> mRoomList?.add(roomName) }
                                Log.e("room", "$room")
                                break
                            }
                        }
                    }
                }
                mRoomList.let {
                    if (it != null) {
                        if (it.size > 0) {
                            // Removes duplicates, such as [101, 102, 101] becoming {101, 102}.
                            // HashSet does not keep the strongest-first order.
                            val uniqueRooms = HashSet(it)
                            mRoomList!!.clear()
                            mRoomList!!.addAll(uniqueRooms)
                            mOKDrkCallBack?.scanningResult(ResultReturn(!mRoomList.isNullOrEmpty()))
                        } else {
                            mOKDrkCallBack?.openResult(ResultReturn(false, null, null, "open door failure"))
                        }
                    }
                }

            }
        }

        // A null list means scanDevices never ran before the scan stopped, and that is reported as
        // a failed open.
        if (mModuleList==null){
            mOKDrkCallBack?.openResult(ResultReturn(false, null, null, "open door failure"))
        }
    }

    /**
     * Called for each advertisement during a scan. The rssi is stored as an absolute value, so -62
     * dBm becomes 62 and a smaller number means a stronger signal. A device whose address is
     * already listed only gets its rssi updated, so each address appears once. Before scanDevices
     * runs, mModuleList is null and discoveries are dropped.
     */
    override fun onDeviceList(scanResult: ScanResult?, peripheral: BluetoothPeripheral) {
        Toast.makeText(mApplication,"Device Found: "+peripheral.name,Toast.LENGTH_LONG).show()
        Log.e("Device Found", peripheral.name ?: "")
        Log.e("Device Found add", peripheral.address ?: "")
        val mDeviceItem = ModuleData(
            scanResult,
            Math.abs(scanResult?.rssi ?: 0),
            "",
            peripheral
        )
        mModuleList?.let {
            for (module in it) {
                val address = module.scanResult?.device?.address
                val scannedAddress = scanResult?.device?.address
                if (address.equals(scannedAddress)) {
                    module.rssi = Math.abs(scanResult?.rssi ?: 0)
                    return
                }
            }
            mModuleList?.add(mDeviceItem)
        }
    }
    /**
     * Holds the one DrkManager shared by all callers.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DrkManager? = null
        /**
         * The first call must pass a non-null Application to create the instance. Later calls
         * return that same instance and ignore the argument.
         */
        fun getInstance(application: Application?): DrkManager {
            instance = instance ?: if (application != null) DrkManager(application) else null
            return instance!!
        }
    }
}
