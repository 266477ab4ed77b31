package com.galvivo.promotion

import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

object PromotionBadgeManager {
    /** The badges of the last badge answer. */
    var badgeList: JSONArray? = null

    /**
     * When each content was last asked for, stored as "promotion.time_contents_requested": keyed by
     * content key (dashboard nav id for news and notice), each value an object with its type_webview.
     */
    fun getTimeContentsRequested(): JSONObject =
        runCatching { JSONObject(Property.INSTANCE.getValue("promotion.time_contents_requested", "")) }.getOrElse { JSONObject() }
}
