/*
 * Builds and sends the push server's requests. Each call makes a Protocol for its request type and
 * sets the identifier and app parameters plus one of its own. It then passes the callback to
 * request. identifier resolves the numeric ids from the given account or fallbacks, and app
 * carries Configuration.appId.
 */
package com.galvivo.push

import com.galvivo.Push
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.pushv4.Agreement
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.protocol.pushv4.Tokens
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/** The push server's calls; each answers on a worker thread. */
object PushNetwork {
    /**
     * Sets no parameters here, so FcmInfo goes out as it builds itself.
     */
    fun fcmInfo(callback: (FcmInfo) -> Unit) = Protocol<FcmInfo>().request(callback)

    fun tokens(
        account: HiveLifecycle.HiveAccount?,
        type: PushImpl.RemotePushType,
        token: String,
        senderId: String,
        callback: (Tokens) -> Unit
    ) = Protocol<Tokens>().run {
        setParam(HiveKeys.KEY_identifier, identifier(account))
        setParam(HiveKeys.KEY_app, app())
        // For FCM this sends type "fcm" together with the stored token and senderId; an unset
        // senderId arrives from BaseRemotePush as an empty string.
        setParam(HiveKeys.KEY_token, JSONObject().put("type", type.value).put("token", token).put("senderId", senderId))
        request(callback)
    }

    /**
     * Booleans are sent as 1 or 0. A player who agrees to notices but not to night pushes sends
     * notice 1, night 0.
     */
    fun agreement(account: HiveLifecycle.HiveAccount?, remotePush: Push.RemotePush, callback: (Agreement) -> Unit) =
        Protocol<Agreement>().run {
            setParam(HiveKeys.KEY_identifier, identifier(account))
            setParam(HiveKeys.KEY_app, app())
            setParam(
                HiveKeys.KEY_agreement, JSONObject()
                    .put("notice", if (remotePush.isAgreeNotice) 1 else 0)
                    .put("night", if (remotePush.isAgreeNight) 1 else 0)
            )
            request(callback)
        }

    /** vid, uid and did as numbers; the did falls back to the current account's, then the stored one. */
    private fun identifier(account: HiveLifecycle.HiveAccount?): JSONObject {
        val current = account ?: HiveLifecycle.account
        // Falls back through the given or current account's did, then the current account's did,
        // then the AuthV4 stored DID, then the older Auth one.
        val did = current.did ?: HiveLifecycle.account.did ?: Property.INSTANCE.getValue(AuthV4Keys.DID) ?: Property.INSTANCE.getValue(AuthKeys.DID)
        // putOpt leaves out a null value. An id that is missing or not numeric, such as "abc",
        // gives a null from toLongOrNull and is omitted rather than sent.
        return JSONObject()
            .putOpt("vid", current.vid?.toLongOrNull())
            .putOpt("uid", current.uid?.toLongOrNull())
            .putOpt("did", did?.toLongOrNull())
    }

    private fun app() = JSONObject().put("appid", Configuration.appId)
}
