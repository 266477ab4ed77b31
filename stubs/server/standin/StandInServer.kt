/*
 * Stand-in for the game's servers that the SDK talks to (provision, auth, ...): a plain HTTP server
 * started in-process on a free port of this machine by the example and the tests. It speaks each
 * protocol's wire format and computes its answers from the requests and its own state. The SDK
 * reaches it only through its mirror setting (UrlManager.setMirrorUrl). Not part of the SDK.
 */
package standin

import com.galvivo.protocol.UrlManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

class StandInServer {
    class Call(val path: String, val headers: Map<String, String>, val body: JSONObject)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = HashMap<String, (Call) -> JSONObject>()
    val port: Int get() = http.address.port
    /** Every request received, decoded. */
    val calls = CopyOnWriteArrayList<Call>()

    /** The game's metadata, as the provision server keeps it. */
    val metadata = JSONObject()

    init {
        aes("/provision/metadata-init-interaction") { call ->
            val appId = call.body.optString("appid")
            if (appId.isEmpty()) reply(4000, "appid missing")
            else reply(0, "success").put("data", JSONObject(metadata.toString()))
        }
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): StandInServer = apply { http.start() }

    fun stop() = http.stop(0)

    /** The SDK's mirror setting that sends every endpoint UrlManager names to this server. */
    fun mirror(): JSONObject {
        val mirror = JSONObject()
        UrlManager::class.nestedClasses.mapNotNull { it.objectInstance as? UrlManager.Server }.forEach { server ->
            server::class.memberProperties.filter { it.name != "server" }.forEach { property ->
                runCatching { URL(property.getter.call(server) as String) }.getOrNull()?.let {
                    mirror.put(it.host + it.path, "127.0.0.1:$port${it.path}")
                }
            }
        }
        return mirror
    }

    fun reply(code: Int, message: String): JSONObject = JSONObject().put("result_code", code).put("result_msg", message)

    /** A route of the AuthV4 family: AES body keyed by the TIMESTAMP header, SIGNATURE = SHA-256 of the plain body. */
    private fun aes(path: String, answer: (Call) -> JSONObject) {
        routes[path] = answer
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = routes[path] ?: return exchange.sendResponseHeaders(404, -1)
        val headers = exchange.requestHeaders.entries.associate { it.key.uppercase() to it.value.first() }
        val raw = exchange.requestBody.readBytes()
        val plain = crypt(Cipher.DECRYPT_MODE, headers["TIMESTAMP"].orEmpty(), Base64.getMimeDecoder().decode(raw))
        val call = Call(path, headers, JSONObject(String(plain)))
        calls += call
        val answer = if (!hex(sha256(plain)).equals(headers["SIGNATURE"], true)) reply(4001, "signature mismatch")
        else route(call)
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.add("TIMESTAMP", timestamp)
        exchange.responseHeaders.add("SIGNATURE", hex(sha256(body)))
        val out = Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, timestamp, body))
        exchange.responseHeaders.add("Content-Type", "text/plain")
        exchange.sendResponseHeaders(200, out.size.toLong())
        exchange.responseBody.write(out)
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    private fun hex(data: ByteArray) = data.joinToString("") { "%02x".format(it) }

    private fun crypt(mode: Int, timestamp: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(hex(sha256(timestamp.toByteArray())).substring(0, 16).toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(data)
        }
}
