/*
 * Requests the user's invitation data and builds an AppInvitationData from the answer's
 * "invitation" object.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/** Answer: the "invitation" object. */
class UaUser : PromotionV2({ UrlManager.PromotionV2.uaUser }) {
    // Stays null unless read ran on a successful answer that had an "invitation" object.
    var appInvitationData: Promotion.AppInvitationData? = null

    override fun read(json: JSONObject) {
        appInvitationData = json.optJSONObject("invitation")?.let(Promotion::AppInvitationData)
    }
}
