/*
 * Parses the news dashboard answer's "menu" array into menuList, one PromotionNetwork.Menu per
 * JSON object entry; entries that are not objects are dropped, and a missing array leaves menuList
 * null.
 */
package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.promotion.PromotionNetwork
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2
import org.json.JSONObject

/** Answer: the "menu" array of the news dashboard. */
class Navigation : PromotionV2({ UrlManager.PromotionV2.navigation }) {
    var menuList: ArrayList<PromotionNetwork.Menu>? = null

    override fun read(json: JSONObject) {
        menuList = json.optJSONArray("menu")?.let { array ->
            (0 until array.length()).mapNotNullTo(ArrayList()) {
                array.optJSONObject(it)?.let(PromotionNetwork::Menu)
            }
        }
    }
}
