package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.standalone.HiveLifecycle

/** The promotion module the SDK registers (HiveInitializer). */
object PromotionImpl : HivePromotion {
    /** Sent with the CPI request as deferred_link when set. */
    var deferredDeeplinkInfo: String? = null
    var engagementListener: Promotion.EngagementListener? = null
    var engagementReady = false

    /** Sends the CPI request; sdkVersion is the vid_type ("v1" reads the v1 did). */
    override fun requestDownloadInfo(sdkVersion: String) {
        PromotionNetwork.cpi(sdkVersion, HiveLifecycle.account, ConfigurationImpl.isAgreementDetermineBaseAccount()) {
            LoggerImpl.d(Promotion.TAG, "[PromotionImpl] requestDownloadInfo: ${it.response.resultCode} ${it.response.resultMsg}")
        }
    }

    /** Asks for the badges again, since they follow the game language and server. */
    override fun updatePromotionData() {
        PromotionNetwork.badge {
            LoggerImpl.d(Promotion.TAG, "[PromotionImpl] updatePromotionData: ${it.response.resultCode}")
            if (it.response.isSuccess) PromotionBadgeManager.badgeList = it.badgeList
        }
    }
}
