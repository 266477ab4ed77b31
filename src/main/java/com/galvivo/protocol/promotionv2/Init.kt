/*
 * Requests the promotion setup, reading safe_area and turning each webview object into a
 * WebViewInfo.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.promotion.ui.PromotionView
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/** Answer: safe_area and the "webview" array of entries to show. */
class Init : PromotionV2({ UrlManager.PromotionV2.init }) {
    var safeArea = 0
    var webviewList: ArrayList<PromotionView.WebViewInfo>? = null

    override fun read(json: JSONObject) {
        // Reads 0 when safe_area is missing. webviewList stays null without a "webview" array, and
        // non-object entries are dropped.
        safeArea = json.optInt("safe_area")
        webviewList = json.optJSONArray("webview")?.let { array ->
            (0 until array.length()).mapNotNullTo(ArrayList()) {
                array.optJSONObject(it)?.let(PromotionView::WebViewInfo)
            }
        }
    }
}
