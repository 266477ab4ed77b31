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
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

class StandInServer {
    /** One request as received: its path, headers (upper case), query, raw body and JSON body. */
    class Call(val path: String, val headers: Map<String, String>, val query: Map<String, String>, val raw: ByteArray, val body: JSONObject) {
        /** The HTTP status the answer goes out with; a route may set another. */
        var status = 200
    }

    /**
     * How a protocol wraps its bodies. The AES ones carry a timestamp header, whose hash's first 16
     * hex characters are the AES key (zero IV), and a signature header, the hash of the plain body.
     */
    enum class Codec(val time: String, val sign: String, val hash: String) {
        AUTHV4("TIMESTAMP", "SIGNATURE", "SHA-256"),
        ACTIVE_USER("REQ-TIMESTAMP", "REQ-AUTHKEY", "MD5"),
        LOGIN_CENTER("Timestamp", "Hash", "SHA-1"),
        PLAIN("", "", "")
    }

    private class Route(val codec: Codec, val answer: (Call) -> JSONObject)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = HashMap<String, Route>()
    private val files = HashMap<String, Pair<String, () -> ByteArray>>()
    /** UrlManager endpoint objects mirrored under /<Name><path>, for hosts that share a path with another. */
    val apart = HashSet<String>()
    /** URLs beyond UrlManager's own endpoints that mirror() maps too (ones with an id in their path). */
    val mirrored = CopyOnWriteArrayList<() -> Iterable<String>>()
    val port: Int get() = http.address.port
    /** Every request received, decoded. */
    val calls = CopyOnWriteArrayList<Call>()

    val provision = ProvisionStandIn(this)
    val authV1 = AuthV1StandIn(this)
    val iap = IapStandIn(this)
    val promotion = PromotionStandIn(this)
    val push = PushStandIn(this)
    val analytics = AnalyticsStandIn(this)
    val engine = EngineStandIn(this)

    init {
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
                    val prefix = if (server::class.simpleName in apart) "/${server::class.simpleName}" else ""
                    mirror.put(it.host + it.path, "127.0.0.1:$port$prefix${it.path}")
                }
            }
        }
        mirrored.flatMap { it() }.map(::URL).forEach { mirror.put(it.host + it.path, "127.0.0.1:$port${it.path}") }
        return mirror
    }

    /** A path ending in / takes every path below it that has no route of its own. */
    fun route(path: String, codec: Codec, answer: (Call) -> JSONObject) {
        routes[path] = Route(codec, answer)
    }

    /** Serves bytes as they are on a GET of path (images for the SDK's image loader). */
    fun file(path: String, contentType: String, bytes: () -> ByteArray) {
        files[path] = contentType to bytes
    }

    /** The calls received on a path, oldest first. */
    fun callsTo(path: String) = calls.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        files[path]?.let { (type, bytes) ->
            val out = bytes()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, out.size.toLong())
            return exchange.responseBody.write(out)
        }
        val route = routes[path] ?: routes.entries.firstOrNull { it.key.endsWith("/") && path.startsWith(it.key) }?.value
            ?: return exchange.sendResponseHeaders(404, -1)
        val headers = exchange.requestHeaders.entries.associate { it.key.uppercase() to it.value.first() }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val codec = route.codec
        val plain = if (codec == Codec.PLAIN) raw else crypt(Cipher.DECRYPT_MODE, codec, headers[codec.time.uppercase()].orEmpty(), Base64.getMimeDecoder().decode(raw))
        val call = Call(path, headers, query, plain, runCatching { JSONObject(String(plain)) }.getOrElse { JSONObject() })
        calls += call
        val signed = codec == Codec.PLAIN || hex(digest(codec, plain)).equals(headers[codec.sign.uppercase()], true)
        val body = (if (signed) route.answer(call) else JSONObject().put("error", "signature mismatch")).toString().toByteArray()
        val out = if (codec == Codec.PLAIN) body else {
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            exchange.responseHeaders.add(codec.time, timestamp)
            exchange.responseHeaders.add(codec.sign, hex(digest(codec, body)))
            Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, codec, timestamp, body))
        }
        exchange.responseHeaders.add("Content-Type", if (codec == Codec.PLAIN) "application/json" else "text/plain")
        exchange.sendResponseHeaders(if (signed) call.status else 401, out.size.toLong())
        exchange.responseBody.write(out)
    }

    private fun digest(codec: Codec, data: ByteArray) = MessageDigest.getInstance(codec.hash).digest(data)

    private fun hex(data: ByteArray) = data.joinToString("") { "%02x".format(it) }

    private fun crypt(mode: Int, codec: Codec, timestamp: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(hex(digest(codec, timestamp.toByteArray())).substring(0, 16).toByteArray(), "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(data)
        }
}
