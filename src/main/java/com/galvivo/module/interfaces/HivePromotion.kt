package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface HivePromotion : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Promotion

    /**
     * Sends the download (CPI) information; sdkVersion names the calling SDK generation ("v1").
     */
    fun requestDownloadInfo(sdkVersion: String)

    /**
     * Reloads the promotion data after the game language or server changed.
     */
    fun updatePromotionData()
}
