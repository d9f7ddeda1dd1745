/*
 * Stand-in backend for trying and testing BikeAgent. It is NOT the real server: a small program on
 * the JDK's HttpServer, bound to 127.0.0.1, keeping everything in memory, that serves the paths of
 * PROTOCOL.md (single-use enrollment codes, device tokens, one HPKE key pair per key epoch, a
 * command queue, reports whose location fixes it opens) and the operator calls under /admin.
 * Start: mvn -q test-compile exec:java [-Dbackend.args="PORT VEHICLE_ID"]
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.hpke.HPKE
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

class StandInBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128)
    private val random = SecureRandom()
    private val keys = mutableMapOf<Int, AsymmetricCipherKeyPair>()
    private val codes = mutableMapOf<String, Pair<String, JSONObject?>>()
    private val tokens = mutableSetOf<String>()
    /** A rotated token and the one it retires once the device has used it. */
    private val retires = mutableMapOf<String, String>()
    private val queue = ArrayDeque<JSONObject>()
    private val reports = JSONArray()
    private var commandCount = 0

    val port: Int get() = server.address.port

    init {
        newKeyEpoch()
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun mintCode(vehicleId: String, settings: JSONObject? = null): String =
        secret(4).also { codes[it] = vehicleId to settings }

    @Synchronized
    fun queueCommand(type: String, payload: JSONObject = JSONObject()): String {
        when (type) {
            "rotate_credentials" -> payload.put("newDeviceToken", secret(16))
            "rotate_e2ee_key" -> payload.put("keyEpoch", newKeyEpoch()).put("bikeHpkePubKeyB64", publicKeyB64(keys.size))
        }
        val commandId = "cmd-${++commandCount}"
        queue.addLast(JSONObject().put("commandId", commandId).put("type", type).put("payload", payload))
        return commandId
    }

    @Synchronized
    fun reports(): JSONArray = JSONArray(reports.toString())

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, answer) = try {
            route("${exchange.requestMethod} ${exchange.requestURI.path}", body, token)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, body: JSONObject, token: String?): Pair<Int, Any> {
        return when (call) {
            "POST /v1/enroll" -> {
                val (vehicleId, settings) = codes.remove(body.optString("enrollmentCode"))
                    ?: return 403 to JSONObject().put("error", "unknown or used enrollment code")
                val deviceToken = secret(16).also { tokens.add(it) }
                200 to JSONObject()
                    .put("vehicleId", vehicleId)
                    .put("deviceToken", deviceToken)
                    .put("currentKeyEpoch", keys.size)
                    .put("bikeHpkePubKeyB64", publicKeyB64(keys.size))
                    .putOpt("settings", settings)
            }
            "GET /v1/commands" -> {
                if (!authorized(token)) return 401 to JSONObject().put("error", "unknown token")
                val commands = JSONArray()
                while (queue.isNotEmpty()) {
                    val command = queue.removeFirst()
                    command.getJSONObject("payload").optString("newDeviceToken").takeIf { it.isNotEmpty() }?.let {
                        tokens.add(it)
                        retires[it] = token!!
                    }
                    commands.put(command)
                }
                200 to JSONObject().put("commands", commands)
            }
            "POST /v1/reports" -> {
                if (!authorized(token)) return 401 to JSONObject().put("error", "unknown token")
                body.optJSONObject("locationFix")?.let { it.put("decrypted", open(it)) }
                reports.put(body)
                200 to JSONObject()
            }
            "POST /admin/codes" -> 200 to JSONObject().put("code", mintCode(body.getString("vehicleId"), body.optJSONObject("settings")))
            "POST /admin/commands" -> 200 to JSONObject().put("commandId", queueCommand(body.getString("type"), body.optJSONObject("payload") ?: JSONObject()))
            "GET /admin/reports" -> 200 to JSONObject().put("reports", reports)
            else -> 404 to JSONObject().put("error", "no such call")
        }
    }

    /** A token is good until a token that replaces it has been used. */
    private fun authorized(token: String?): Boolean {
        if (token == null || token !in tokens) return false
        retires.remove(token)?.let { tokens.remove(it) }
        return true
    }

    private fun open(fix: JSONObject): JSONObject {
        val decoder = Base64.getDecoder()
        val plaintext = hpke.open(
            decoder.decode(fix.getString("hpkeEncB64")), keys.getValue(fix.getInt("keyEpoch")),
            ByteArray(0), ByteArray(0), decoder.decode(fix.getString("hpkeCiphertextB64")), null, null, null,
        )
        return JSONObject(plaintext.decodeToString())
    }

    /** Adds the next key epoch's pair and answers its number; epochs count from 1. */
    private fun newKeyEpoch(): Int {
        keys[keys.size + 1] = hpke.generatePrivateKey()
        return keys.size
    }

    private fun publicKeyB64(epoch: Int): String =
        Base64.getEncoder().encodeToString(hpke.serializePublicKey(keys.getValue(epoch).public))

    private fun secret(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val backend = StandInBackend(args.getOrNull(0)?.toInt() ?: 8787)
    val vehicleId = args.getOrNull(1) ?: "tern-gsd-gen3"
    println("Stand-in backend on http://127.0.0.1:${backend.port}")
    println("Enrollment code for $vehicleId: ${backend.mintCode(vehicleId)}")
}
