package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.Property
import com.galvivo.core.Product
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the device id (DID) that the ActiveUser gateway issues, and the play sessions (from a game
 * activity's start to its stop) that are reported to it by SessionLog.
 */
internal object AuthVerifier {
    /** Sessions are sent once this many are kept, or once the oldest is this many seconds old (0: no limit). */
    private var sessionMaxNum = 1
    private var sessionMaxTime = 0
    private var sessionStart = 0L
    private var isSending = false
    private val sessions = JSONArray()

    /**
     * Sends the Download request when no DID is stored or the app version changed since the last
     * one, keeps the DID it answers with, and then calls [callback] whatever the outcome.
     */
    fun verifier(callback: () -> Unit) {
        val appVersion = Product.buildVersion ?: ""
        if (!Property.INSTANCE.getValue(AuthKeys.DID).isNullOrBlank() &&
            Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION).orEmpty() == appVersion) {
            callback()
            return
        }
        AuthNetwork.ActiveUser.download().request { download ->
            val response = download.response
            LoggerImpl.i(Auth.TAG, "[AuthVerifier] download errno: ${response.errno}")
            if (response.isSuccess && response.did.isNotBlank()) {
                Property.INSTANCE.setValue(AuthKeys.DID, response.did)
                Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, appVersion)
                Property.INSTANCE.writeProperties()
                sessionMaxNum = response.session_max_num
                sessionMaxTime = response.session_max_time
            }
            callback()
        }
    }

    fun onActivityStarted() {
        sessionStart = System.currentTimeMillis() / 1000
    }

    /** Closes the running session and sends the kept sessions when a limit is reached and a DID is known. */
    @Synchronized
    fun onActivityStoped() {
        if (sessionStart == 0L) return
        val now = System.currentTimeMillis() / 1000
        sessions.put(JSONObject().put("start", sessionStart).put("end", now))
        sessionStart = 0L
        val oldest = sessions.optJSONObject(0)?.optLong("start") ?: now
        val isFull = sessions.length() >= sessionMaxNum || (sessionMaxTime > 0 && now - oldest >= sessionMaxTime)
        if (!isFull || isSending || Property.INSTANCE.getValue(AuthKeys.DID).isNullOrBlank()) return

        isSending = true
        val sent = JSONArray(sessions.toString())
        AuthNetwork.ActiveUser.sessionLog(sent).request { sessionLog ->
            val response = sessionLog.response
            synchronized(this) {
                if (response.isSuccess) {
                    repeat(sent.length()) { sessions.remove(0) }
                    sessionMaxNum = response.session_max_num
                    sessionMaxTime = response.session_max_time
                }
                isSending = false
            }
        }
    }
}
