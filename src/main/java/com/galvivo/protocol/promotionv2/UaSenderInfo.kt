/*
 * Requests invitation sender info and builds an AppInvitationSenderInfo from the answer's "sender"
 * object.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/** Answer: the "sender" object. */
class UaSenderInfo : PromotionV2({ UrlManager.PromotionV2.uaSenderInfo }) {
    // Stays null unless read ran on a successful answer that had a "sender" object.
    var senderInfo: Promotion.AppInvitationSenderInfo? = null

    override fun read(json: JSONObject) {
        senderInfo = json.optJSONObject("sender")?.let(Promotion::AppInvitationSenderInfo)
    }
}
