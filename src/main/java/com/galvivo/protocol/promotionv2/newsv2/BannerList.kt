package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.promotion.PromotionNetwork
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2
import org.json.JSONObject

/** Answer: the "banner" array of the news banner list. */
class BannerList : PromotionV2({ UrlManager.PromotionV2.bannerList }) {
    var bannerList: ArrayList<Banner>? = null

    override fun read(json: JSONObject) {
        bannerList = json.optJSONArray("banner")?.let { array ->
            (0 until array.length()).mapNotNullTo(ArrayList()) {
                array.optJSONObject(it)?.let(::Banner)
            }
        }
    }

    /** viewType names the view the link opens in ("frame" or full screen); webViewInfo goes with its news logs. */
    class Banner(json: JSONObject) {
        val webViewInfo = PromotionNetwork.WebViewInfo(json)
        val pid = json.optInt("pid")
        val imageUrl: String = json.optString("image")
        val link: String = json.optString("link")
        val viewType: String = json.optString("view_type")
    }
}
