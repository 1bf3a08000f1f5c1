// STAND-IN: the DRK server, which can't be had here; see README.
// A small HTTP server on a loopback port that works from drk-server.json beside it: it checks the
// partner token and the DrkAuth signature of every request, registers devices by public key, serves
// each device only its own mobile keys, and computes open payloads from a module's secret and nonce.
package com.miviza.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class DrkServerStub : AutoCloseable {
    private class Data(
        val partner_tokens: List<String>,
        val registration_codes: Map<String, List<Int>>,
        val mobile_keys: List<MobileKey>
    )
    private class MobileKey(val id: Int, val property_id: Int, val start: String, val end: String, val rooms: List<Room>)
    private class Room(val id: String, val title: String, val floor: Int, val modules: List<Module>)
    class Module(val id: String, val mac: String, val secret: String)
    private class Device(val id: String, val keys: List<Int>)
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val data = gson.fromJson(
        javaClass.getResource("drk-server.json")!!.readText(), Data::class.java
    )
    private val devices = ConcurrentHashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to save as base_url. */
    val url: String
    val partnerToken: String get() = data.partner_tokens.first()
    val modules: List<Module> get() = data.mobile_keys.flatMap { key -> key.rooms.flatMap { it.modules } }

    init {
        server.createContext(BASE) { exchange -> exchange.use { handle(it) } }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() = server.stop(0)

    fun hasDevice(publicKey: String) = devices.containsKey(publicKey)

    /** The server's rule for opening: HMAC-SHA256 of the nonce under the module's secret, in hex. */
    fun opens(moduleMac: String, nonce: String, payload: String) =
        payload == openPayload(modules.first { it.mac == moduleMac }, nonce)

    private fun openPayload(module: Module, nonce: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(module.secret.toByteArray(), "HmacSHA256"))
        return mac.doFinal(nonce.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, answer) = try {
            200 to mapOf("success" to true, "data" to answer(exchange, body))
        } catch (refusal: Refusal) {
            refusal.status to mapOf(
                "success" to false,
                "data" to mapOf("code" to refusal.status, "message" to refusal.message)
            )
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange, body: String): Any {
        val headers = exchange.requestHeaders
        val token = headers.getFirst("Partner-Token")
        if (token == null || token !in data.partner_tokens) throw Refusal(401, "Unknown partner token")
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val publicKey = signer(method, path, body, headers.getFirst("Date"), token, headers.getFirst("Authorization"))
        val device = devices[publicKey]
        return when {
            method == "POST" && path == "$BASE/devices/register" -> {
                val code = gson.fromJson(body, JsonObject::class.java).get("nonce")?.asString
                val keys = data.registration_codes[code] ?: throw Refusal(404, "Unknown registration code")
                devices[publicKey] = Device(UUID.randomUUID().toString(), keys)
                mapOf("message" to "Device registered")
            }
            device == null -> throw Refusal(404, "Device not registered")
            method == "GET" && path == "$BASE/devices" ->
                mapOf("id" to device.id, "public_key" to publicKey, "partner_id" to token)
            method == "GET" && path == "$BASE/mobile_keys" ->
                keysOf(device).ifEmpty { throw Refusal(404, "No mobile keys for this device") }.map(::view)
            method == "GET" && path.startsWith("$BASE/mobile_keys/") ->
                view(keyOf(device, path.substringAfterLast('/')))
            method == "POST" && path == "$BASE/mobile_keys/open" -> {
                val request = gson.fromJson(body, JsonObject::class.java)
                val key = keyOf(device, request.get("mobile_key_id")?.asString)
                val module = key.rooms.flatMap { it.modules }.firstOrNull { it.id == request.get("module_id")?.asString }
                    ?: throw Refusal(403, "Module not in this mobile key")
                openPayload(module, request.get("payload")?.asString ?: throw Refusal(400, "No nonce"))
            }
            else -> throw Refusal(404, "Not found")
        }
    }

    /** The public key of a DrkAuth header whose signature verifies over the request, else 401. */
    private fun signer(method: String, path: String, body: String, date: String?, token: String, auth: String?): String {
        val (publicKey, signature) = auth?.removePrefix("DrkAuth ")?.split(':')?.takeIf { it.size == 2 }
            ?: throw Refusal(401, "No DrkAuth signature")
        val text = listOfNotNull(method, path, body.ifEmpty { null }, date, token).joinToString("\\n")
        val verified = try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(P256_KEY_PREFIX + Base64.getDecoder().decode(publicKey)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(text.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: java.security.GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
        if (!verified) throw Refusal(401, "Signature does not verify")
        return publicKey
    }

    private fun keysOf(device: Device) = data.mobile_keys.filter { it.id in device.keys }

    private fun keyOf(device: Device, id: String?) =
        keysOf(device).firstOrNull { it.id.toString() == id } ?: throw Refusal(404, "No such mobile key for this device")

    /** A mobile key as the SDK sees it: without the modules' secrets. */
    private fun view(key: MobileKey) = mapOf(
        "id" to key.id, "property_id" to key.property_id, "start" to key.start, "end" to key.end,
        "rooms" to key.rooms.map { room ->
            mapOf(
                "id" to room.id, "title" to room.title, "floor" to room.floor, "property_id" to key.property_id,
                "modules" to room.modules.map { mapOf("id" to it.id, "mac" to it.mac, "room" to room.id, "weight" to 1.0) }
            )
        }
    )

    companion object {
        private const val BASE = "/api/sdk/guest"

        /** SubjectPublicKeyInfo header of a secp256r1 key, before its 65-byte raw point. */
        private val P256_KEY_PREFIX = ("3059301306072a8648ce3d020106082a8648ce3d030107034200")
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
