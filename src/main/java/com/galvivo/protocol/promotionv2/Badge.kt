package com.galvivo.protocol.promotionv2

import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/** Answer: the "badge" array, one entry per content with a badge. */
class Badge : PromotionV2({ UrlManager.PromotionV2.badge }) {
    var badgeList: JSONArray? = null

    override fun read(json: JSONObject) {
        badgeList = json.optJSONArray("badge")
    }
}
