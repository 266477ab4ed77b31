package com.daldavel.module.offerwall

import android.app.Activity
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.offerwall.OfferwallApi
import com.galvivo.protocol.offerwall.OfferwallInit
import com.galvivo.protocol.offerwall.OfferwallReward
import com.galvivo.social.SocialKeys

/**
 * The v1 offerwall module: registers the game's offerwall (init) and, with initializeEx, asks for
 * the rewards earned on it. Callbacks run on a worker thread.
 */
open class Offerwall(protected val activity: Activity) {
    fun interface OfferwallCB {
        /** code is the server's errno, 0 on success, -1 when there was no valid answer. */
        fun offerwallCallBack(code: Int)
    }

    fun interface OfferwallRewardCB {
        fun offerwallRewardCallBack(code: Int, productId: String, productCount: Int, currencyId: String, message: String, remainTime: Int)
    }

    private var debugable = false

    fun initialize(keyhash: String?, debugable: Boolean, callback: OfferwallCB?) {
        this.debugable = debugable
        request(Protocol<OfferwallInit>(), keyhash) { callback?.offerwallCallBack(it.response.errno) }
    }

    /** initialize, then on success the reward request; each reward is handed to rewardCallback. */
    fun initializeEx(keyhash: String?, debugable: Boolean, callback: OfferwallCB?, rewardCallback: OfferwallRewardCB?) {
        this.debugable = debugable
        request(Protocol<OfferwallInit>(), keyhash) { init ->
            callback?.offerwallCallBack(init.response.errno)
            if (init.response.isSuccess) request(Protocol<OfferwallReward>(), keyhash) { reward ->
                val response = reward.response
                val remainTime = response.contentJSONObject.optInt("remain_time")
                val rewards = response.contentJSONObject.optJSONArray("rewards")
                if (!response.isSuccess || rewards == null || rewards.length() == 0) {
                    rewardCallback?.offerwallRewardCallBack(response.errno, "", 0, "", response.error, remainTime)
                } else for (i in 0 until rewards.length()) {
                    val item = rewards.optJSONObject(i) ?: continue
                    rewardCallback?.offerwallRewardCallBack(response.errno, item.optString("product_id"), item.optInt("product_count"),
                        item.optString("currency_id"), item.optString("message"), remainTime)
                }
            }
        }
    }

    private fun <T : OfferwallApi> request(protocol: Protocol<T>, keyhash: String?, callback: (T) -> Unit) {
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
        protocol.setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        protocol.setParam("keyhash", keyhash)
        protocol.request {
            // a request that got no answer leaves the state as the server last told it
            if (it is OfferwallInit && it.response.result.isSuccess) registered = it.response.isSuccess
            if (debugable) LoggerImpl.d(TAG, "${it::class.java.simpleName}: ${it.response.contentString}")
            callback(it)
        }
    }

    companion object {
        private const val TAG = "Offerwall"

        /** The last init's outcome: null before any answer, else whether the offerwall is registered. */
        @Volatile
        var registered: Boolean? = null
            private set
    }
}
