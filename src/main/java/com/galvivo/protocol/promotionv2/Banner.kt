/*
 * Requests the promotion banners and, when result_code is 0, turns each object in the answer into
 * a PromotionBanner.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/** Answer: the "banner" array. */
class Banner : PromotionV2({ UrlManager.PromotionV2.banner }) {
    var bannerList: ArrayList<Promotion.PromotionBanner>? = null

    override fun read(json: JSONObject) {
        bannerList = json.optJSONArray("banner")?.let { array ->
            (0 until array.length()).mapNotNullTo(ArrayList()) {
                // Non-object entries are dropped, and a missing array leaves bannerList null.
                array.optJSONObject(it)?.let(Promotion::PromotionBanner)
            }
        }
    }
}
