/*
 * Implements the v1 promotion calls on top of PromotionNetwork and the SDK's promotion dialogs.
 * Each network-backed method sends one request, turns the answer's status into a ResultAPI through
 * result(), and posts the listener call to the main looper through main(). Listeners therefore run
 * on the main thread and never inside the call. Dialogs use currentActivity. Webview types are
 * found by matching an enum's value against type_webview, and a value with no match is answered as
 * unsupported without any request.
 */
package com.daldavel.module.hivepromotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.daldavel.module.offerwall.Offerwall
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.promotion.PromotionBadgeManager
import com.galvivo.promotion.PromotionDialog
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.promotion.ui.customreview.CustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog
import org.json.JSONObject
import com.galvivo.Promotion as SdkPromotion

/**
 * The v1 promotion interface, done with the SDK's promotion code (PromotionNetwork, PromotionDialog,
 * the custom review, the invitation share dialog and the in-app review module). Listeners are called
 * on the main thread.
 */
object Promotion {
    /** value is the promotion server's type_webview. */
    enum class PromotionViewType(val value: String) { BANNERLEGACY("banner"), BANNER("banner"), NEWS("news"), NOTICE("notice") }

    /**
     * value goes through the same type_webview match, so a custom type with no webview type of
     * that value is reported as unsupported.
     */
    enum class PromotionCustomType(val value: String) { VIEW("view"), BOARD("board"), SPOT("spot"), DIRECT("direct") }

    enum class PromotionViewResultType { OPENED, CLOSED, NEED_TO_EXIT, START_PLAYBACK, FINISH_PLAYBACK, GOBACK }

    /**
     * The codes the engine bridges report for promotion views: each *_CLOSE is its *_OPEN plus one,
     * MORE_GAMES_EXIT is MORE_GAMES_OPEN plus two.
     */
    enum class PromotionWebviewNativeResult {
        /**
         * value is the ordinal, so the order here is the reported code: BANNER_OPEN is 0,
         * MORE_GAMES_OPEN 14, MORE_GAMES_EXIT 16 and OFFERWALL_OPEN 17. Inserting or moving an
         * entry shifts every code after it.
         */
        BANNER_OPEN, BANNER_CLOSE, NEWS_OPEN, NEWS_CLOSE, NOTICE_OPEN, NOTICE_CLOSE,
        CUSTOM_VIEW_OPEN, CUSTOM_VIEW_CLOSE, CUSTOM_BOARD_OPEN, CUSTOM_BOARD_CLOSE, SPOT_OPEN, SPOT_CLOSE,
        DIRECT_OPEN, DIRECT_CLOSE, MORE_GAMES_OPEN, MORE_GAMES_CLOSE, MORE_GAMES_EXIT, OFFERWALL_OPEN, OFFERWALL_CLOSE,
        REVIEW_OPEN, REVIEW_CLOSE, START_PLAYBACK, FINISH_PLAYBACK,
        NEWS_GOBACK, NOTICE_GOBACK, CUSTOM_VIEW_GOBACK, CUSTOM_BOARD_GOBACK, SPOT_GOBACK, DIRECT_GOBACK, OFFERWALL_GOBACK;

        val value: Int
            get() = ordinal
    }

    enum class OfferwallState { ENABLED, DISABLED, UNKNOWN }

    /** One badge entry of the badge answer. */
    class PromotionBadge(private val json: JSONObject) {
        fun toJSON(): JSONObject = json
    }

    /** One banner entry of the banner answer. */
    class BannerInfoData(private val json: JSONObject) {
        fun toJSON(): JSONObject = json
    }

    /** One webview entry of the init answer. */
    class PromotionViewInfo(private val webViewInfo: PromotionView.WebViewInfo) {
        /**
         * Reparses WebViewInfo's text form as JSON, so it throws JSONException if that text is not
         * a JSON object.
         */
        fun toJSON(): JSONObject = JSONObject(webViewInfo.toString())
    }

    /** The invitation object of the invitation answer (invite_message, invite_link ...). */
    class AppInvitationData(private val json: JSONObject) {
        override fun toString(): String = json.toString()
    }

    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, type: PromotionViewResultType)
    }

    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badges: ArrayList<PromotionBadge>)
    }

    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfos: ArrayList<PromotionViewInfo>)
    }

    interface GetBannerInfoListener {
        /** responseData is the banner array as JSON text, null without an answer. */
        fun onGetBannerInfoData(result: ResultAPI, responseData: String?)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, data: AppInvitationData?)
    }

    private var activity: Activity? = null
    /**
     * Prefers the activity given to init and falls back to HiveActivity.recentActivity until init
     * has been called.
     */
    private val currentActivity: Activity
        get() = activity ?: HiveActivity.recentActivity
    /**
     * Lazy, so the Handler is made on the first post; it is bound to the main looper whatever
     * thread that post comes from.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun init(activity: Activity) {
        this.activity = activity
    }

    @JvmStatic
    fun getVersion(): String = Configuration.sdkVersion

    /** Sent as the game's additionalinfo with every later promotion request. */
    @JvmStatic
    fun setAdditionalInfo(info: String?) {
        // null is stored as an empty string.
        PromotionNetwork.additionalInfo = info ?: ""
    }

    @JvmStatic
    fun updatePromotionData() = PromotionImpl.updatePromotionData()

    /** By the last offerwall init answer: UNKNOWN before any. */
    @JvmStatic
    fun getOfferwallState(): OfferwallState = when (Offerwall.registered) {
        true -> OfferwallState.ENABLED
        false -> OfferwallState.DISABLED
        null -> OfferwallState.UNKNOWN
    }

    /** The invitation of this player; invite_url and data_url go with it as invite_user_info. */
    @JvmStatic
    fun getAppInvitationData(inviteUrl: String?, dataUrl: String?, listener: AppInvitationDataListener) {
        val info = JSONObject()
        if (!inviteUrl.isNullOrEmpty()) info.put("invite_url", inviteUrl)
        if (!dataUrl.isNullOrEmpty()) info.put("data_url", dataUrl)
        // Each URL goes only when non-empty: inviteUrl "a" with no dataUrl sends
        // {"invite_url":"a"}, and with neither URL the info is null.
        PromotionNetwork.uaUser(if (info.length() == 0) null else info.toString()) { uaUser, _ ->
            val data = uaUser.response.contentJSONObject.optJSONObject("invitation")?.takeIf { uaUser.response.isSuccess }
            main { listener.onAppInvitationData(result(uaUser.response), data?.let(::AppInvitationData)) }
        }
    }

    /** The badges of the badge answer; with a category, only those whose content_key it is. */
    @JvmStatic
    fun getBadgeInfo(category: String?, listener: PromotionBadgeInfoListener) {
        PromotionNetwork.badge { badge ->
            if (badge.response.isSuccess) PromotionBadgeManager.badgeList = badge.badgeList
            val list = ArrayList<PromotionBadge>()
            // Entries that are not JSON objects are skipped. A null or empty category keeps every
            // object, while category "event" keeps only those whose content_key is "event".
            badge.badgeList?.let { badges ->
                for (i in 0 until badges.length()) badges.optJSONObject(i)
                    ?.takeIf { category.isNullOrEmpty() || it.optString("content_key") == category }
                    ?.let { list.add(PromotionBadge(it)) }
            }
            main { listener.onReceiveInfo(result(badge.response), list) }
        }
    }

    /** The banners of campaign type category and banner type mode. */
    @JvmStatic
    fun getBannerInfo(category: String?, mode: String?, filter: String?, listener: GetBannerInfoListener) {
        // A null category or mode is sent as an empty string.
        PromotionNetwork.banner(category ?: "", mode ?: "") { banner, _ ->
            val data = banner.response.contentJSONObject.optJSONArray("banner")?.takeIf { banner.response.isSuccess }
            main { listener.onGetBannerInfoData(result(banner.response), data?.toString()) }
        }
    }

    /** The init answer's entries for the custom content category; mode "on" asks as forced. */
    @JvmStatic
    fun getViewInfo(type: PromotionCustomType?, category: String?, mode: String?, listener: PromotionViewInfoListener) {
        val webviewType = webviewType(type?.value)
        if (webviewType == null) {
            main { listener.onReceiveInfo(invalidType(type), ArrayList()) }
            return
        }
        // An empty category becomes null, forced is true only when mode is exactly "on", and a
        // null list gives the listener an empty one.
        PromotionNetwork.init(category?.ifEmpty { null }, webviewType, mode == "on") { init, _, list ->
            main { listener.onReceiveInfo(result(init.response), list.orEmpty().mapTo(ArrayList(), ::PromotionViewInfo)) }
        }
    }

    /**
     * BANNERLEGACY and BANNER share the value banner, so both resolve to the same webview type.
     */
    @JvmStatic
    fun showPromotion(type: PromotionViewType?, isForced: Boolean, category: String?, listener: PromotionViewListener) =
        showInit(webviewType(type?.value), type, category, isForced, listener)

    /** Shows the custom content category; mode "on" shows it as forced. */
    @JvmStatic
    fun showCustomContents(type: PromotionCustomType?, category: String?, mode: String?, listener: PromotionViewListener) =
        showInit(webviewType(type?.value), type, category, mode == "on", listener)

    /** The offerwall page (UrlManager.Offerwall.web) in the promotion dialog, full screen. */
    @JvmStatic
    fun showOfferwall(category: String?, listener: PromotionViewListener) {
        // No request is made: a single full-screen entry is built locally and shown unforced.
        val entry = JSONObject().put("url", UrlManager.Offerwall.web).put("type_webview", "offerwall")
            .put("style", "fullscreen").put("content_key", category ?: "")
        main { showDialog(arrayListOf(PromotionView.WebViewInfo(entry)), false, listener) }
    }

    /** The exit popup of the more-games answer: quit answers NEED_TO_EXIT, cancel CLOSED. */
    @JvmStatic
    fun showExit(category: String?, listener: PromotionViewListener) {
        PromotionNetwork.moreGames { moreGames ->
            val response = moreGames.response
            main {
                // A failed more-games answer shows no popup and reports CLOSED with the failure.
                if (!response.isSuccess) return@main listener.onPromotionView(result(response), PromotionViewResultType.CLOSED)
                // Each button first reports its name with moreGamesClick, whose answer is ignored,
                // and then tells the listener with a success result.
                val choose = { button: String, type: PromotionViewResultType ->
                    PromotionNetwork.moreGamesClick(button) {}
                    listener.onPromotionView(ResultAPI(), type)
                }
                // The server message is used when non-empty, else the hive_promotion_exit_message
                // resource, and a missing resource gives empty text. Cancelling the dialog counts
                // as the cancel button.
                HiveDefaultPopupDialog.Builder(currentActivity)
                    .setMessage(response.contentJSONObject.optString("message").ifEmpty { Resource.getString("hive_promotion_exit_message") ?: "" })
                    .setMainButton(Resource.getString("hive_promotion_exit_ok") ?: "") { choose("exit", PromotionViewResultType.NEED_TO_EXIT) }
                    .setSubButton(Resource.getString("hive_promotion_exit_cancel") ?: "") { choose("cancel", PromotionViewResultType.CLOSED) }
                    .setCancelListener { choose("cancel", PromotionViewResultType.CLOSED) }
                    .create().show()
                // OPENED is reported right after show(), before any button is pressed.
                listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
            }
        }
    }

    /**
     * The custom review of the review answer ("review": title, message, port_image, land_image,
     * image_alignment, custom_button_msg/url, review_button_msg/url); each button is reported with
     * reviewClick and closes it.
     */
    @JvmStatic
    fun showReview(reviewModuleId: String?, listener: PromotionViewListener) {
        PromotionNetwork.review { review ->
            val response = review.response
            main {
                if (!response.isSuccess) return@main listener.onPromotionView(result(response), PromotionViewResultType.CLOSED)
                val json = response.contentJSONObject.optJSONObject("review")
                // A successful answer without a review object still fails, with
                // PromotionInvalidResponseData and CLOSED, after a log warning.
                if (json == null) {
                    LoggerImpl.w(SdkPromotion.TAG, "[Promotion] showReview: the answer has no review")
                    val invalid = ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, "no review")
                    return@main listener.onPromotionView(invalid, PromotionViewResultType.CLOSED)
                }
                // Missing fields become empty strings through optString. Only an image_alignment
                // of "right" sets right alignment; any other value, or none, gives false.
                val customReview = CustomReview(json.optString("title"), json.optString("message"), json.optString("port_image"),
                    json.optString("land_image"), json.optString("image_alignment") == "right", json.optString("custom_button_msg"),
                    json.optString("custom_button_url"), json.optString("review_button_msg"), json.optString("review_button_url"))
                // Each button reports its name with reviewClick, whose answer is ignored, and then
                // closes as CLOSED; only onDialogShow reports OPENED.
                val close = { button: String ->
                    PromotionNetwork.reviewClick(button) {}
                    listener.onPromotionView(ResultAPI(), PromotionViewResultType.CLOSED)
                }
                PromotionCustomReview(currentActivity, customReview).show(object : PromotionCustomReviewListener {
                    override fun onDialogShow() = listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
                    override fun onReview() = close("review")
                    override fun onCustom() = close("custom")
                    override fun onCancel() = close("cancel")
                    override fun onNext() = close("next")
                })
            }
        }
    }

    /** Starts the store's in-app review through the in-app review module. */
    @JvmStatic
    fun showNativeReview(reviewModuleId: String?, listener: PromotionViewListener) {
        // The module is looked up on the caller's thread. as? gives null for a missing module or
        // one of another type, which is reported as CommonLibraryMissing with CLOSED.
        val module = HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name) as? GoogleInAppReview
        main {
            if (module == null) {
                listener.onPromotionView(ResultAPI(-1, ResultAPI.Code.CommonLibraryMissing, "in-app review module missing"), PromotionViewResultType.CLOSED)
            } else {
                module.launchReviewFlow(currentActivity)
                // OPENED is reported as soon as the flow is asked for, without waiting for it to
                // end.
                listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
            }
        }
    }

    /** The invitation share dialog; the listener is told when it closes. Call on the main thread. */
    @JvmStatic
    fun showUAShare(inviteMessage: String?, inviteLink: String?, listener: PromotionUAShareDialog.PromotionShareListener) {
        PromotionUAShareDialog(currentActivity, inviteMessage ?: "", inviteLink ?: "").apply {
            // The listener hears a success result on every dismissal, however the dialog was
            // closed.
            setOnDismissListener { listener.onPromotionShare(ResultAPI()) }
        }.show()
    }

    /**
     * type is used only in the unsupported-type message. forced is passed to both the init request
     * and the dialog. A failed answer, or a null or empty list, reports CLOSED and shows nothing.
     */
    private fun showInit(webviewType: SdkPromotion.PromotionWebviewType?, type: Any?, category: String?, forced: Boolean, listener: PromotionViewListener) {
        if (webviewType == null) {
            main { listener.onPromotionView(invalidType(type), PromotionViewResultType.CLOSED) }
            return
        }
        PromotionNetwork.init(category?.ifEmpty { null }, webviewType, forced) { init, _, list ->
            main {
                if (!init.response.isSuccess || list.isNullOrEmpty()) listener.onPromotionView(result(init.response), PromotionViewResultType.CLOSED)
                else showDialog(list, forced, listener)
            }
        }
    }

    private fun showDialog(list: ArrayList<PromotionView.WebViewInfo>, forced: Boolean, listener: PromotionViewListener) {
        // Declared before the builder so the listener can reach it. It stays null until build
        // returns, so a close request before then only reports CLOSED.
        var dialog: PromotionDialog? = null
        dialog = PromotionDialog.Builder(currentActivity, list, object : PromotionDialog.PromotionDialogListener {
            override fun onDialogShow() = listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
            override fun onPlaybackStart(result: ResultAPI) = listener.onPromotionView(result, PromotionViewResultType.START_PLAYBACK)
            override fun onPlaybackFinish(result: ResultAPI) = listener.onPromotionView(result, PromotionViewResultType.FINISH_PLAYBACK)
            override fun needDialogClosed(result: ResultAPI) {
                dialog?.dismiss()
                listener.onPromotionView(result, PromotionViewResultType.CLOSED)
            }

            // The scheme is dropped; this close behaves like the one without it.
            override fun needDialogClosed(result: ResultAPI, scheme: String) = needDialogClosed(result)
        }).setForced(forced).setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
            override fun onTouch(webViewInfo: PromotionView.WebViewInfo) = openBannerLink(dialog, webViewInfo)
            override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {}
        }).setGeneratePostDataFunc { webViewInfo, forcedValue ->
            val promotion = JSONObject().put("pid", webViewInfo.pid).put("content_key", webViewInfo.contentKey)
                .put("type_webview", webViewInfo.typeWebView).put("forced", forcedValue)
            // The post data is the base promotion fields plus a promotion object with the entry's
            // pid, content_key and type_webview and the forced value the dialog passes, sent as
            // text.
            PromotionNetwork.run { JSONObject().putPromotionBasePostData() }.put("promotion", promotion).toString()
        }.build()
        dialog.show()
    }

    /** A tapped image banner's link: a webview link opens full screen in the dialog, any other in its app. */
    private fun openBannerLink(dialog: PromotionDialog?, webViewInfo: PromotionView.WebViewInfo) {
        val link = webViewInfo.bannerDetail?.bannerLink
        // A blank or missing link only logs a warning. A typeLink of webview opens the link inside
        // the dialog, and any other type hands it to an ACTION_VIEW intent.
        if (link.isNullOrBlank()) {
            LoggerImpl.w(SdkPromotion.TAG, "[Promotion] image banner ${webViewInfo.pid} has no link")
        } else if (webViewInfo.bannerDetail?.typeLink == "webview") {
            dialog?.showNewFullScreenView(link)
        } else {
            currentActivity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    /** The promotion webview type whose type_webview is value; null for no type. */
    private fun webviewType(value: String?) = SdkPromotion.PromotionWebviewType.entries.firstOrNull { it.value == value }

    /**
     * The message quotes the type as given, e.g. "unsupported promotion type: null" when none was
     * passed.
     */
    private fun invalidType(type: Any?) = ResultAPI(-1, ResultAPI.Code.CommonUnknown, "unsupported promotion type: $type")

    /**
     * Success gives a default ResultAPI. A failure keeps the server's resultMsg, or the result
     * field as text when that message is empty.
     */
    private fun result(response: PromotionV2.PromotionV2Response) =
        if (response.isSuccess) ResultAPI() else ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, response.resultMsg.ifEmpty { response.result.toString() })

    private fun main(block: () -> Unit) {
        // Always posts, even on the main thread, so the listener runs after the calling method
        // returns.
        mainHandler.post(block)
    }
}
