package com.galvivo.push

import android.content.Context
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

/**
 * A remote push service (FCM and the like). Its token is stored under remotePushType.regIdKey
 * and registered with the push server for an account.
 */
abstract class BaseRemotePush(context: Context, val remotePushType: PushImpl.RemotePushType) {
    var enablePush = false
    var baseRemotePushContext: Context = context

    /** The account known at initialize (the last signed-in one), used until a player signs in. */
    var cachedAccount: HiveLifecycle.HiveAccount? = null

    open fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        this.cachedAccount = cachedAccount
    }

    /**
     * Registers the stored token with the push server for account, or when null for the signed-in
     * account, else the cached one. from names the caller, for the log.
     */
    fun registerToken(account: HiveLifecycle.HiveAccount?, from: String) {
        val token = Property.INSTANCE.getValue(remotePushType.regIdKey)
        if (!enablePush || token.isNullOrBlank()) {
            LoggerImpl.d(Push.TAG, "[registerToken] ($from) skipped: enablePush $enablePush, token blank ${token.isNullOrBlank()}")
            return
        }
        val target = account ?: HiveLifecycle.account.takeIf { HiveLifecycle.isSignIn() } ?: cachedAccount ?: HiveLifecycle.account
        PushNetwork.tokens(target, remotePushType, token, Property.INSTANCE.getValue(remotePushType.senderIdKey) ?: "") {
            LoggerImpl.d(Push.TAG, "[registerToken] ($from) success: ${it.response.isSuccess} ${it.response.reason}")
        }
    }
}
