/*
 * Calls the SDK's promotion classes directly, outside the v1 Promotion object, and prints each
 * answer through show. The CPI request and the network queries for notice, banner, badge, more
 * games, review and invitation are fired at once and answer in their own lambdas. The notice and
 * invitation answers build dialogs, and those are first moved to the UI thread with runOnUiThread.
 * The custom review, the news screen and the in-app review flow are launched straight away, each
 * printed as soon as it is asked.
 */
package com.galvivo.example

import android.app.Activity
import android.content.Intent
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.promotion.PromotionDialog
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.promotion.ui.customreview.CustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.promotion.ui.news.NewsV2Activity

/** The game's calls of this area's public entry points, each printed with its result. */
object PromotionExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        (HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as HivePromotion).requestDownloadInfo("v1")
        show("HivePromotion.requestDownloadInfo(v1)", "cpi sent")
        // A null category, the NOTICE type and forced false; the answer's list may be null, and
        // then the dialog is built with an empty list.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.NOTICE, false) { _, safeArea, list ->
            show("PromotionNetwork.init(notice)", "safe area $safeArea, pids ${list?.map { it.pid }}")
            activity.runOnUiThread {
                PromotionDialog.Builder(activity, list ?: ArrayList(), object : PromotionDialog.PromotionDialogListener {
                    override fun onDialogShow() = show("PromotionDialog.show", "shown")
                    // Playback callbacks are ignored; only showing and closing are printed.
                    override fun onPlaybackStart(result: ResultAPI) = Unit
                    override fun onPlaybackFinish(result: ResultAPI) = Unit
                    override fun needDialogClosed(result: ResultAPI) = show("PromotionDialog closed", result)
                    override fun needDialogClosed(result: ResultAPI, scheme: String) = show("PromotionDialog closed", "$result $scheme")
                }).build().show()
            }
        }
        PromotionNetwork.banner("notice", "great") { _, banners -> show("PromotionNetwork.banner(notice, great)", banners?.map { it.linkUrl }) }
        PromotionNetwork.badge { show("PromotionNetwork.badge", it.badgeList) }
        // opt returns null when the answer has no message key, so that case prints null instead of
        // throwing.
        PromotionNetwork.moreGames { show("PromotionNetwork.moreGames", it.response.contentJSONObject.opt("message")) }
        PromotionNetwork.review { show("PromotionNetwork.review", it.response.contentJSONObject.opt("review")) }
        PromotionNetwork.uaUser(null) { _, invitation ->
            show("PromotionNetwork.uaUser", invitation?.inviteLink)
            // The share dialog opens only when an invitation came back, and isShowing is printed
            // right after show().
            invitation?.let { activity.runOnUiThread { PromotionUAShareDialog(activity, it.inviteMessage, it.inviteLink).apply { show() }.also { d -> show("PromotionUAShareDialog.show", d.isShowing) } } }
        }
        // The arguments are, in order: title, message, portrait image, landscape image, right
        // alignment, custom button text and link, and review button text and link. Here both
        // images and both links are empty.
        PromotionCustomReview(activity, CustomReview("Enjoying the game?", "Tell us in a review.", "", "", false, "Later", "", "Review", ""))
            .show(object : PromotionCustomReviewListener {
                override fun onDialogShow() = show("PromotionCustomReview", "shown")
                override fun onReview() = show("PromotionCustomReview", "review")
                override fun onCustom() = show("PromotionCustomReview", "custom")
                override fun onCancel() = show("PromotionCustomReview", "cancel")
                override fun onNext() = show("PromotionCustomReview", "next")
            })
        show("PromotionCustomReview.show", "launched")
        activity.startActivity(Intent(activity, NewsV2Activity::class.java))
        show("startActivity(NewsV2Activity)", "started")
        (HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name) as GoogleInAppReview).launchReviewFlow(activity)
        show("GoogleInAppReview.launchReviewFlow", "asked")
    }
}
