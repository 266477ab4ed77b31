/*
 * Stand-in for the offerwall server (each game's key hash, the players whose offerwall is
 * registered and the rewards they earned) and for Peppermint, the v1 hub's social API and web
 * pages: guest accounts (with the RSA key pair it hands out, made when first asked), the accounts signed in
 * on its web pages with their session keys and peppermint cookies, Play Games links, Play Games
 * use per game, account deletion and wall posts.
 */
package standin

import com.galvivo.protocol.UrlManager
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject

class EngineStandIn(server: StandInServer) {
    private val next = AtomicLong(9000)
    private fun issue(prefix: String = "") = prefix + next.incrementAndGet()

    /** Each game's offerwall key hash (appid -> keyhash). */
    val keyhashes = ConcurrentHashMap(mapOf("com.galvivo.example" to "example-keyhash"))
    /** Players (uid, else did) whose offerwall is registered. */
    val registered: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Rewards each player earned on the offerwall and not yet handed out. */
    val rewards = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    /** Seconds until the next reward check, sent with each reward answer. */
    var rewardInterval = 300

    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    /** uid -> session key, and uid -> peppermint cookie, of each account signed in. */
    val sessions = ConcurrentHashMap<String, String>()
    val peppermints = ConcurrentHashMap<String, String>()
    /** Accounts made as guests and not yet bound. */
    val guests: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Play Games player id -> the uid it signs in. */
    val playGames = ConcurrentHashMap<String, String>()
    /** Games (appid) whose devices sign in with Play Games. */
    val pgsGames: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Each account's wall posts. */
    val walls = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()

    init {
        server.apart += "Offerwall"
        server.route("/Offerwall/api/init", StandInServer.Codec.PLAIN) { offerwallInit(it.body) }
        server.route("/Offerwall/api/reward", StandInServer.Codec.PLAIN) { offerwallReward(it.body) }

        server.route("/guest/key", StandInServer.Codec.PLAIN) { call ->
            if (call.body.text("appid").isEmpty() || call.body.text("did").isEmpty()) return@route error(1201, "appid and did needed")
            val publicKey = keys.public.encoded
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(publicKey); sign() }
            error(0, "").put("public_key", b64(publicKey)).put("signature", b64(signature))
        }
        server.route("/guest/generate", StandInServer.Codec.PLAIN) { call ->
            val body = runCatching {
                JSONObject(String(Cipher.getInstance("RSA/ECB/PKCS1Padding").run { init(Cipher.DECRYPT_MODE, keys.private); doFinal(Base64.getDecoder().decode(call.raw)) }))
            }.getOrNull() ?: return@route error(1202, "not encrypted with the guest key")
            if (body.text("appid").isEmpty() || body.text("did").isEmpty()) return@route error(1201, "appid and did needed")
            val uid = issue()
            guests += uid
            signedIn(uid)
        }
        server.route("/device/use_pgs", StandInServer.Codec.ACTIVE_USER) { call -> error(0, "").put("use_pgs", call.body.text("appid") in pgsGames) }
        server.route("/wall/write", StandInServer.Codec.PLAIN) { call ->
            val uid = call.body.text("uid")
            if (!valid(uid, call.body.text("sessionkey"))) return@route error(3, "invalid session")
            val wall = walls.getOrPut(uid) { CopyOnWriteArrayList() }.apply { add(call.body.text("text")) }
            error(0, "").put("count", wall.size)
        }

        val methods = mapOf<String, (JSONObject) -> JSONObject>(
            "aca_login_play_games_service" to { body ->
                val uid = playGames[body.text("google_player_id")]
                if (uid == null) error(2404, "no account for this Play Games player") else signedIn(uid).put("did", body.text("did"))
            },
            "aca_login_play_games_service_set" to { body ->
                val uid = peppermints.entries.firstOrNull { it.value == body.text("peppermint") && body.text("peppermint").isNotEmpty() }?.key
                if (uid == null) error(3, "invalid session")
                else error(0, "").put("google_player_id", body.text("google_player_id")).also { playGames[body.text("google_player_id")] = uid }
            },
            "aca_user_quit_request" to { body ->
                val uid = body.text("uid")
                if (!valid(uid, body.text("sessionkey"))) error(3, "invalid session")
                else error(0, "").also { sessions.remove(uid); peppermints.remove(uid); guests.remove(uid); walls.remove(uid) }
            })
        methods.forEach { (method, answer) -> server.route("/$method", StandInServer.Codec.PLAIN) { answer(it.body) } }
        server.mirrored += { methods.keys.map { UrlManager.SocialApi.undefinedRequest + it } }
    }

    /** An offerwall reward earned by the player (uid, else did), handed out at its next reward check. */
    fun earn(player: String, productId: String, count: Int, currencyId: String, message: String) {
        rewards.getOrPut(player) { CopyOnWriteArrayList() } += JSONObject().put("product_id", productId)
            .put("product_count", count).put("currency_id", currencyId).put("message", message)
    }

    /** The social web's sign-in page (/auth): signs [uid] in and answers with the URL it opens. */
    fun signIn(uid: String): String = answerUrl("auth", uid)

    /** The guest-bind page (/guest/bind), posted the guest's uid and session key: the guest becomes a member. */
    fun bindGuest(uid: String, sessionkey: String): String {
        require(uid in guests && valid(uid, sessionkey)) { "no such guest session" }
        guests -= uid
        return answerUrl("guest/bind", uid)
    }

    private fun answerUrl(page: String, uid: String): String {
        val answer = signedIn(uid)
        return "peppermint://$page?" + listOf("uid" to uid, "uid_sessionkey" to answer.text("sessionkey"), "peppermint" to answer.text("peppermint"))
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    }

    /** A new session (key and peppermint cookie) for [uid]. */
    private fun signedIn(uid: String): JSONObject {
        sessions[uid] = issue("pepsession-")
        peppermints[uid] = issue("peppermint-")
        return error(0, "").put("uid", uid).put("sessionkey", sessions[uid]).put("peppermint", peppermints[uid])
    }

    private fun valid(uid: String, sessionkey: String) = uid.isNotEmpty() && sessions[uid] == sessionkey

    private fun error(code: Int, message: String) = JSONObject().put("error_code", code).put("error_msg", message)

    private fun offerwallInit(body: JSONObject): JSONObject {
        val appid = body.text("appid")
        if (keyhashes[appid] == null || keyhashes[appid] != body.text("keyhash")) return errno(1001, "invalid keyhash")
        if (body.text("did").isEmpty()) return errno(1002, "did missing")
        registered += player(body)
        return errno(0, "")
    }

    private fun offerwallReward(body: JSONObject): JSONObject {
        val player = player(body)
        if (player !in registered || keyhashes[body.text("appid")] != body.text("keyhash")) return errno(1003, "offerwall not initialized")
        val earned = rewards.remove(player).orEmpty()
        return errno(0, "").put("remain_time", rewardInterval).put("rewards", JSONArray(earned))
    }

    private fun player(body: JSONObject) = body.text("uid").ifEmpty { body.text("did") }

    private fun errno(code: Int, message: String) = JSONObject().put("errno", code).put("error", message)

    private fun b64(data: ByteArray) = Base64.getEncoder().encodeToString(data)

    /** The body's text at [key], "" when absent or null. */
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
}
