package com.galvivo

import org.json.JSONObject

object Promotion {
    val TAG: String = Promotion::class.java.simpleName

    /** value is the type_webview the promotion server uses. */
    enum class PromotionWebviewType(val value: String) {
        NEWS("news"), NOTICE("notice"), SPOT("spot"), BANNER("banner"), BANNER_DETAIL("banner_detail"), VIEW("view"), BOARD("board"), DIRECT("direct")
    }

    /** One banner of the banner API's answer. */
    class PromotionBanner(json: JSONObject) {
        val pid = json.optInt("pid")
        val imageUrl: String = json.optString("image")
        val linkUrl: String = json.optString("link")
        val typeLink: String = json.optString("type_link")
    }

    /** The invitation a player shares: the message and the link it carries. */
    class AppInvitationData(json: JSONObject) {
        val inviteMessage: String = json.optString("invite_message")
        val inviteLink: String = json.optString("invite_link")
    }

    /** The player whose invitation brought this player in. */
    class AppInvitationSenderInfo(json: JSONObject) {
        val vid: String = json.optString("vid")
    }

    enum class EngagementEventType

    enum class EngagementEventState

    interface EngagementListener {
        fun onEngagement(result: ResultAPI, event_type: EngagementEventType, event_state: EngagementEventState, eventJson: JSONObject)
    }
}
