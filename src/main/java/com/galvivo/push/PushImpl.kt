package com.galvivo.push

import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.local.LocalMessaging
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Push behind the public facade. The remote push services that modules add are initialized when
 * the SDK finishes initialize or setup, and register their token again for a player who signs in
 * and after a game language or server id change.
 */
object PushImpl {
    enum class RemotePushType(val value: String, val regIdKey: String, val senderIdKey: String) {
        FCM("fcm", PushKeys.REGID_FCM, PushKeys.FCM_SENDER_ID)
    }

    private val remotePushList = CopyOnWriteArrayList<BaseRemotePush>()

    init {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() = initializeRemotePush()

            override fun onSetupFinished() = initializeRemotePush()

            override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) =
                remotePushList.forEach { it.registerToken(hiveAccount, "onSignIn") }
        })
    }

    fun addRemotePushInstance(remotePush: BaseRemotePush) {
        LoggerImpl.d(Push.TAG, "[PushImpl] addRemotePushInstance: ${remotePush.remotePushType}")
        remotePushList.add(remotePush)
    }

    private fun initializeRemotePush() {
        val cachedAccount = HiveLifecycle.getRecentHiveAccount()
        remotePushList.forEach { it.initialize(cachedAccount) }
    }

    /**
     * Stores the player's push consent and sends it to the push server when forceUpdate is set
     * (the player has just answered) or when it differs from the stored one.
     */
    fun onAgreement(forceUpdate: Boolean, remotePush: Push.RemotePush) {
        val notice = remotePush.isAgreeNotice.toString()
        val night = remotePush.isAgreeNight.toString()
        val changed = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE) != notice ||
            Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT) != night
        LoggerImpl.i(Push.TAG, "[PushImpl] onAgreement notice: $notice, night: $night, forceUpdate: $forceUpdate, changed: $changed")
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, notice)
        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, night)
        Property.INSTANCE.writeProperties()
        if (forceUpdate || changed) {
            PushNetwork.agreement(null, remotePush) {
                LoggerImpl.d(Push.TAG, "[PushImpl] agreement success: ${it.response.isSuccess} ${it.response.reason}")
            }
        }
    }

    fun onUpdateGameLanguage() = remotePushList.forEach { it.registerToken(null, "onUpdateGameLanguage") }

    fun onUpdateServerId() = remotePushList.forEach { it.registerToken(null, "onUpdateServerId") }

    fun registerLocalPush(localPush: Push.LocalPush) = LocalMessaging.registerLocalpush(localPush)

    fun unregisterLocalPush(noticeID: Int) = LocalMessaging.unRegisterLocalpush(noticeID)

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) = LocalMessaging.unregisterLocalPushes(noticeIDs)

    fun unregisterAllLocalPush() = LocalMessaging.unRegisterAllLocalPush()
}
