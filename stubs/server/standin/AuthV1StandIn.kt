/*
 * Stand-in for the Auth v1 servers: the ActiveUser gateway (device ids, agreements, notices,
 * white-list domains, referrer and session logs), the login center (guest and account vids with
 * their session keys, blocked players), the social web's account sign-in, adult confirm, the
 * profile API and DataStore (each player's stored data).
 */
package standin

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class AuthV1StandIn(private val server: StandInServer) {
    private val next = AtomicLong(1000)
    private fun issue(prefix: String = "") = prefix + next.incrementAndGet()

    /** The issued device ids. */
    val dids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The version of the agreement in force (0: none); each device's (did) log of agreeing to it. */
    var agreementVersion = 0
    val agreed = ConcurrentHashMap<String, JSONObject>()
    val agreementLogs = CopyOnWriteArrayList<JSONObject>()
    /** The maintenance notice the gateway shows (its "notice" object), or null for none. */
    var notice: JSONObject? = null
    val whiteListDomains = JSONArray().put("hive.invalid")
    val referrers = CopyOnWriteArrayList<String>()
    val sessionLogs = CopyOnWriteArrayList<JSONArray>()
    /** Gateway apis answered with this errno instead (a failing server). */
    val failing = ConcurrentHashMap<String, Int>()

    /** The open sessions (session key -> vid) and the vids of accounts (uid -> vid). */
    val sessions = ConcurrentHashMap<String, String>()
    val accounts = ConcurrentHashMap<String, String>()
    /** uid -> the session key its sign-in on the social web issued. */
    val uidSessions = ConcurrentHashMap<String, String>()
    /** Blocked vids. */
    val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Players (uid) confirmed as adults. */
    val adults: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** player_id -> key -> value. */
    val data = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** The social web's sign-in page: the account's uid and the session key it hands the SDK. */
    fun signIn(uid: String): String = issue("uidsession-").also { uidSessions[uid] = it }

    init {
        server.route("/gateway.php", StandInServer.Codec.ACTIVE_USER) { call -> gateway(call.body) }
        mapOf("preLogin" to ::preLogin, "guestLogin" to ::guestLogin, "login" to ::login, "update" to ::update,
            "logout" to { body: JSONObject -> endSession(body, false) }, "signOut" to { body: JSONObject -> endSession(body, true) }).forEach { (api, answer) ->
            server.route("/api/$api", StandInServer.Codec.LOGIN_CENTER) { call -> answer(call.body) }
        }
        server.route("/api/call", StandInServer.Codec.PLAIN) { call ->
            val uid = call.body.text("uid")
            JSONObject().put("result", if (uid in adults) "Y" else "N").put("result_msg", if (uid in adults) "adult" else "not confirmed")
        }
        server.route("/profile/get-user", StandInServer.Codec.PLAIN) { call ->
            val uids = call.body.optJSONArray("uid_list") ?: JSONArray()
            val list = JSONArray()
            (0 until uids.length()).map { uids.optString(it) }.filter { uidSessions.containsKey(it) }
                .forEach { list.put(JSONObject().put("uid", it).put("nickname", "player $it")) }
            JSONObject().put("error_code", 0).put("result_code", 0).put("data", list)
        }
        listOf("/users/insert", "/users/get", "/users/get/userkey", "/users/get/datakey").forEach { path ->
            server.route(path, StandInServer.Codec.PLAIN) { call -> dataStore(path, call) }
        }
    }

    /** The body's text at [key], "" when absent or null. */
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)

    private fun errno(code: Int) = JSONObject().put("errno", code).put("error", if (code >= 0) "" else "error $code")

    private fun gateway(body: JSONObject): JSONObject {
        val api = body.text("api")
        failing[api]?.let { return errno(it) }
        val did = body.text("did")
        val isAgreed = agreed[did]?.optInt("agreement_version") == agreementVersion
        return when (api) {
            "download" -> errno(0).put("did", did.takeIf { it in dids } ?: issue().also { dids += it })
                .put("config", JSONObject().put("session_max_num", 2).put("session_max_time", 0))
            "get_agreement" -> errno(0).put("hive_country", "KR").put("appindex", 1).put("company", "ExampleCompany")
                .put("agreement", JSONObject().put("show", if (agreementVersion > 0 && !isAgreed) 1 else 0).put("version", agreementVersion)
                    .put("url", "http://sandbox.activeuser.hive.invalid/agreement").put("review_url", "http://sandbox.activeuser.hive.invalid/terms")
                    .put("scheme", agreed[did]?.text("agreement") ?: "").put("is_show_terms", true))
            "agreement" -> errno(0).also {
                agreementLogs += body
                if (body.text("agreement_version") == agreementVersion.toString()) agreed[did] = body
            }
            "get_notice" -> errno(0).apply { notice?.let { put("notice", it) } }
            "get_whitelist_domain" -> errno(0).put("domain_list", whiteListDomains)
            "referrer" -> errno(0).also { referrers += body.text("referrer") }
            "session_log" -> errno(0).also { sessionLogs += body.optJSONArray("sessions") ?: JSONArray() }
                .put("config", JSONObject().put("session_max_num", 2).put("session_max_time", 0))
            else -> errno(-1)
        }
    }

    /** A blocked player still gets its vid and a session, with the block notice. */
    private fun blockedAnswer(vid: String) = session(vid).put("errno", 2000).put("block", JSONObject()
        .put("title", "Blocked").put("message", "This player is blocked.").put("html_message", "").put("button", "Exit")
        .put("action", 2).put("customerButton", "Contact us").put("customerLink", "http://sandbox.customercenter.hive.invalid"))

    /** A new session of [vid]; errno 2300 (refund user) while the IAP stand-in holds refunds the player owes. */
    private fun session(vid: String) = errno(if (server.iap.owes(vid)) 2300 else 0)
        .put("vid", vid).put("sessionkey", issue("session-").also { sessions[it] = vid })

    /** The account signed in on each device (did -> uid), until it logs out. */
    val deviceAccounts = ConcurrentHashMap<String, String>()

    /** The device's account login, when one is open. */
    private fun preLogin(body: JSONObject): JSONObject {
        val uid = deviceAccounts[body.text("did")] ?: return errno(0)
        return errno(0).put("vid", accounts[uid]).put("uid", uid).put("platform", "hive")
    }

    /** Resumes the guest whose vid and session key are sent, else issues the device a new guest vid. */
    private fun guestLogin(body: JSONObject): JSONObject {
        val vid = body.text("vid")
        val known = vid.isNotEmpty() && sessions[body.text("sessionkey")] == vid
        if (vid.isNotEmpty() && !known) return errno(10)
        if (vid in blocked) return blockedAnswer(vid)
        return session(if (known) vid else issue())
    }

    /**
     * An account signs in with the uid session its sign-in issued (else errno 11). An account new to
     * the game takes the device's guest vid; one that already plays with another vid than the guest's
     * is sent to the select page to choose between the two.
     */
    private fun login(body: JSONObject): JSONObject {
        val uid = body.text("uid")
        if (uidSessions[uid] == null || uidSessions[uid] != body.text("token")) return errno(11)
        val guestVid = body.text("vid").takeIf { it.isNotEmpty() && sessions[body.text("sessionkey")] == it }
        val vid = accounts[uid] ?: guestVid ?: issue()
        if (vid in blocked) return blockedAnswer(vid)
        if (guestVid != null && vid != guestVid) return errno(0).put("select_url", "http://sandbox.loginCenter.hive.invalid/select").put("used_vid", vid)
        accounts[uid] = vid
        deviceAccounts[body.text("did")] = uid
        return session(vid)
    }

    /** Binds the signed-in account to the vid chosen on the select page. */
    private fun update(body: JSONObject): JSONObject {
        val uid = body.text("uid")
        if (uidSessions[uid] == null || uidSessions[uid] != body.text("token")) return errno(11)
        val vid = body.text("update_vid")
        if (vid in blocked) return blockedAnswer(vid)
        accounts[uid] = vid
        deviceAccounts[body.text("did")] = uid
        return session(vid)
    }

    /** Checks the vid's session key; a logout ends an account's session (a guest's stays), a sign-out any. */
    private fun endSession(body: JSONObject, signOut: Boolean): JSONObject {
        val vid = body.text("vid")
        if (sessions[body.text("sessionkey")] != vid) return errno(10)
        if (body.text("uid").isNotEmpty() || signOut) sessions.remove(body.text("sessionkey"))
        deviceAccounts.remove(body.text("did"))
        return errno(0)
    }

    /** DataStore: the Signing header must be there and the token must be the player's session key. */
    private fun dataStore(path: String, call: StandInServer.Call): JSONObject {
        val body = call.body
        val player = body.text("player_id")
        if (call.headers["SIGNING"].isNullOrEmpty()) return JSONObject().put("msg_code", 401).put("msg", "unsigned")
        if (player.isEmpty() || sessions[body.text("token")] != player) return JSONObject().put("msg_code", 403).put("msg", "invalid token")
        val mine = data.getOrPut(player) { ConcurrentHashMap() }
        val key = body.text("key")
        val answer = JSONObject()
        when (path) {
            "/users/insert" -> body.optJSONObject("data")?.let { d -> d.keys().forEach { mine[it] = d.text(it) } }
            "/users/get" -> answer.put(key, mine[key] ?: JSONObject.NULL)
            "/users/get/userkey" -> mine.forEach { (k, v) -> answer.put(k, v) }
            else -> data.forEach { (id, values) -> values[key]?.let { answer.put(id, it) } }
        }
        return JSONObject().put("msg_code", 0).put("msg", "success").put("data", answer)
    }
}
