/*
 * Builds promotion server requests and turns promotion web view JSON into plain model objects.
 * Most request methods create a typed Protocol and fill a promotion JSON object with fields for
 * that call. They then call setBasePostBody, which adds shared user and game sections built from
 * the current account, device and configuration. After that they set the promotion parameter and
 * call request, passing the typed response to a callback. bannerList and navigation return the
 * response instead, and increaseCount, cpi and navigation send flat parameters without the base
 * body. The nested classes copy fields from a JSONObject in their init blocks and print that
 * source JSON from toString.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Product
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.Banner
import com.galvivo.protocol.promotionv2.Cpi
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.protocol.promotionv2.MoreGamesClick
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import com.galvivo.protocol.promotionv2.NewsLogOpenBanner
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.protocol.promotionv2.ReviewClick
import com.galvivo.protocol.promotionv2.UaSenderInfo
import com.galvivo.protocol.promotionv2.UaUser
import com.galvivo.protocol.promotionv2.VideoClose
import com.galvivo.protocol.promotionv2.VideoEnd
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import com.galvivo.protocol.promotionv2.newsv2.Navigation
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PromotionNetwork {

  // Sent as vid when the account has no vid
  val notDefinedVidValue = "-703"

  /**
   * Read each time a base body or a navigation request is built, so a new value affects only
   * requests built after it is set. It is sent as-is, and stays empty until something assigns it.
   */
  var additionalInfo = ""

  /**
   * Builds a fresh base object on every call, so each request carries the account and
   * configuration at that moment. If building failed, optJSONObject yields null and the user or
   * game parameter is set to null. Callers must set their own promotion parameter after this call,
   * because this method may write a null placeholder under that key.
   */
  private fun setBasePostBody(protocol: Protocol<*>): Protocol<*> {
    LoggerImpl.d("[PromotionNetwork] setBasePostBody")

    val promotionJsonObj = JSONObject().putPromotionBasePostData()

    protocol.setParam(HiveKeys.KEY_user, promotionJsonObj.optJSONObject(HiveKeys.KEY_user.value))
    protocol.setParam(HiveKeys.KEY_game, promotionJsonObj.optJSONObject(HiveKeys.KEY_game.value))

    // Ensures a promotion key exists for requests such as moreGames and review, which add no
    // promotion fields. A request that already has a value keeps it.
    if (protocol.isNull(HiveKeys.KEY_promotion)) {
      protocol.setParam(HiveKeys.KEY_promotion, JSONObject.NULL)
    }

    return protocol
  }

  /**
   * Adds user, game and promotion sections to the receiver and returns the receiver for chaining.
   * Any exception is only logged. Because user and game are attached only at the end, a failure
   * while building them leaves the receiver without those keys rather than with partial sections.
   */
  internal fun JSONObject.putPromotionBasePostData(): JSONObject {
    LoggerImpl.d("[PromotionNetwork] putPromotionBasePostData")
    try {
      val account = HiveLifecycle.account
      // A null or blank vid becomes the placeholder value, so the vid field is always present.
      val vid = if (account.vid.isNullOrBlank()) {
        notDefinedVidValue
      } else {
        account.vid
      }
      val vidType = account.vidType
      val token = account.accessToken
      // The did always comes from the "auth.did" property here, while cpi picks between two
      // properties according to authType.
      val did = Property.INSTANCE.getValue("auth.did")
      val size = Android.getDisplaySize(HiveActivity.recentActivity)

      val user = JSONObject().putCI()
      user.put(HiveKeys.KEY_vid, vid)
      user.put(HiveKeys.KEY_vid_type, vidType)
      user.put(HiveKeys.KEY_player_token, token)
      user.put(HiveKeys.KEY_uid, account.uid)
      user.put(HiveKeys.KEY_world, Configuration.serverId)
      user.put(HiveKeys.KEY_did, did)
      // mac is sent as an explicit JSON null rather than being left out.
      user.put(HiveKeys.KEY_mac, JSONObject.NULL)
      user.put(HiveKeys.KEY_advertising_id, Android.advertisingId)
      // Limit-ad-tracking is encoded as the integer 1 or 0, not as a boolean.
      user.put(HiveKeys.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking) 1 else 0)
      user.put(HiveKeys.KEY_language, Configuration.gameLanguage)
      user.put(HiveKeys.KEY_country, Android.country)
      // Width and height come from the most recent activity's display size and are sent as
      // strings, so an x of 1080 becomes "1080".
      user.put(HiveKeys.KEY_width, size.x.toString())
      user.put(HiveKeys.KEY_height, size.y.toString())
      user.put(HiveKeys.KEY_device, Android.deviceModel)
      user.put(HiveKeys.KEY_os_version, Android.getOSVersion())

      val game = JSONObject()
      game.put(HiveKeys.KEY_appid, Configuration.appId)
      // app_version and app_version_display both carry the same appVersion value.
      game.put(HiveKeys.KEY_app_version, Android.appVersion)
      game.put(HiveKeys.KEY_app_version_display, Android.appVersion)
      game.put(HiveKeys.KEY_app_versioncode, Android.appVersionCode)
      game.put(HiveKeys.KEY_lib_version, JSONObject.NULL)
      game.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
      game.put(HiveKeys.KEY_additionalinfo, additionalInfo)

      put(HiveKeys.KEY_user, user)
      put(HiveKeys.KEY_game, game)
      // Placeholder only: setBasePostBody does not copy this key and writes its own null when the
      // protocol has no promotion value.
      put(HiveKeys.KEY_promotion, JSONObject.NULL)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
    }
    return this
  }

  /**
   * Sends the same body as banner but returns the typed result of request() instead of using a
   * callback. If a put fails, the promotion object goes out with whatever keys were already added.
   */
  fun bannerList(campaignType: String, bannerType: String): BannerList {
    val protocol = Protocol<BannerList>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_type_camp, campaignType)
      promotion.put(HiveKeys.KEY_type_banner, bannerType)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    return protocol.request()
  }

  /**
   * The callback receives the response and its bannerList, which may be null.
   */
  fun banner(
      typeCamp: String,
      typeBanner: String,
      callback: (banner: Banner, bannerList: ArrayList<Promotion.PromotionBanner>?) -> Unit
  ) {
    val protocol = Protocol<Banner>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_type_camp, typeCamp)
      promotion.put(HiveKeys.KEY_type_banner, typeBanner)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it, it.bannerList) }
  }

  /**
   * Runs only under the V4 interface type; any other type logs a message and returns before
   * anything is sent. It uses flat parameters without the base body. vid is added only when not
   * blank and did only when not empty, so either one is left out rather than sent empty.
   */
  fun increaseCount(supportType: IncreaseCountSupportType) {
    val request = Protocol<Dummy>()
    val account = HiveLifecycle.account

    if (Configuration.hiveInterfaceType != HiveInterfaceType.V4) {
      LoggerImpl.d("[PromotionNetwork] increaseCount, request cancelled. (HiveSDK is not v4)")
      return
    }
    try {
      request.setParam(HiveKeys.KEY_api_name, supportType.value)
      request.setParam(HiveKeys.KEY_appid, Configuration.appId)
      if (!account.vid.isNullOrBlank()) {
        request.setParam(HiveKeys.KEY_vid, account.vid)
      }
      if (!Property.INSTANCE.getValue("auth.did").isNullOrEmpty()) {
        request.setParam(
            HiveKeys.KEY_did, Property.INSTANCE.getValue("auth.did")
        )
      }
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] increaseCount Exception: $e")
    }
    // The empty lambda discards the response.
    request.request { }
  }

  /**
   * Builds a flat parameter set instead of calling setBasePostBody. The account may be null, in
   * which case vid, player token and uid are all set to null.
   */
  fun cpi(
      authType: String,
      account: HiveLifecycle.HiveAccount?,
      isAgreementDetermineBaseAccount: Boolean,
      callback: (Cpi) -> Unit
  ) {
    val protocol = Protocol<Cpi>()
    try {
      protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
      // An authType of "v1" reads the did from "auth.did", and any other value, for example "v4",
      // reads it from "authv4.did". The same authType string is also sent as vid_type.
      if (TextUtils.equals(authType, "v1")) {
        protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue("auth.did"))
      } else {
        protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue("authv4.did"))
      }
      protocol.setParam(HiveKeys.KEY_vid_type, authType)
      protocol.setParam(HiveKeys.KEY_vid, account?.vid)
      protocol.setParam(HiveKeys.KEY_player_token, account?.accessToken)
      protocol.setParam(HiveKeys.KEY_uid, account?.uid)
      protocol.setParam(HiveKeys.KEY_device, Android.deviceModel)
      protocol.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
      protocol.setParam(HiveKeys.KEY_referrer, AnalyticsReferrerSender.referrer)
      protocol.setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
      protocol.setParam(HiveKeys.KEY_device_language, Android.language)
      protocol.setParam(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
      protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
      protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking) 1 else 0)
      // true sends "account" and false sends "device".
      protocol.setParam(HiveKeys.KEY_agreement_determine_base, if(isAgreementDetermineBaseAccount) "account" else "device")
      // A separate try means a failure while reading the deferred deeplink only skips that
      // parameter. The parameters set before it are kept.
      try {
        if (!TextUtils.isEmpty(PromotionImpl.deferredDeeplinkInfo)) {
          LoggerImpl.dL("CPI action, defer : ${PromotionImpl.deferredDeeplinkInfo}")
          LoggerImpl.dR("CPI action, defer")

          protocol.setParam(HiveKeys.KEY_deferred_link, PromotionImpl.deferredDeeplinkInfo)
        } else {
          LoggerImpl.w("CPI action, defer empty")
        }
      } catch (e: Exception) {
        LoggerImpl.w("CPI action, exception: $e")
      }

    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
    }

    protocol.request { callback(it) }
  }

  /**
   * content_key may be null, pid is always 0, and forced is sent as "on" or "off". The
   * dont-show-again pids are filtered by the web view type value, and open info comes from
   * PromotionDialog. The callback receives the response, its safeArea and its webviewList, which
   * may be null.
   */
  fun init(
      contentKey: String?, webViewType: Promotion.PromotionWebviewType,
      forced: Boolean, forPreDownload: Boolean = false, argDeeplinkJsonObj: JSONObject? = null,
      callback: (init: Init, safeArea: Int, webviewList: ArrayList<PromotionView.WebViewInfo>?) -> Unit
  ) {
    val protocol = Protocol<Init>()

    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_content_key, contentKey)
      promotion.put(HiveKeys.KEY_pid, 0)
      promotion.put(HiveKeys.KEY_type_webview, webViewType.value)
      promotion.put(HiveKeys.KEY_forced, if (forced) "on" else "off")
      promotion.put(HiveKeys.KEY_is_image_download, forPreDownload)
      promotion.put(HiveKeys.KEY_deeplink, argDeeplinkJsonObj)
      promotion.put(
          HiveKeys.KEY_dont_show_again_click_pid,
          PromotionDialog.getDontShowAgainPidListFromType(webViewType.value)
      )
      promotion.put(HiveKeys.KEY_pid_open_info, PromotionDialog.getPidOpenInfo())
      // Only the BANNER and BANNER_DETAIL types send the cross-promotion flag; every other type
      // leaves the key out.
      when (webViewType) {
        Promotion.PromotionWebviewType.BANNER, Promotion.PromotionWebviewType.BANNER_DETAIL -> {
          promotion.put(
              HiveKeys.KEY_show_cross_promotion,
              Configuration.crossPromotionBannerShowing
          )
        }
        else -> Unit
      }

    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it, it.safeArea, it.webviewList) }
  }

  /**
   * Invite info is added only when it is not blank, so a null or blank value sends an empty
   * promotion object.
   */
  fun uaUser(
      inviteUserInfo: String?,
      callback: (UaUser, Promotion.AppInvitationData?) -> Unit
  ) {
    val protocol = Protocol<UaUser>()

    val promotion = JSONObject()
    kotlin.runCatching {
      if (!inviteUserInfo.isNullOrBlank()) {
        promotion.put(HiveKeys.KEY_invite_user_info, inviteUserInfo)
      }
    }.onFailure {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $it")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it, it.appInvitationData) }
  }

  /**
   * No promotion fields are added, so the promotion key keeps the placeholder from
   * setBasePostBody.
   */
  fun moreGames(callback: (MoreGames) -> Unit) {
    val protocol = Protocol<MoreGames>()

    setBasePostBody(protocol)
    protocol.request { callback(it) }
  }

  fun moreGamesClick(userSelected: String, callback: (MoreGamesClick) -> Unit) {
    val protocol = Protocol<MoreGamesClick>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_type_button, userSelected)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }
  }

  /**
   * Sends flat parameters and returns the typed result of request(). Unlike the base body, it
   * sends vid as-is even when blank, takes did from account.did instead of the property, and takes
   * app_version from Product.buildVersion.
   */
  fun navigation(): Navigation {
    val request = Protocol<Navigation>()
    try {
      val account = HiveLifecycle.account

      request.setParam(HiveKeys.KEY_appid, Configuration.appId)
      request.setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
      request.setParam(HiveKeys.KEY_language, Android.language)
      request.setParam(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
      request.setParam(HiveKeys.KEY_device_country, Android.country)
      request.setParam(HiveKeys.KEY_server_id, Configuration.serverId)
      request.setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
      request.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
      request.setParam(HiveKeys.KEY_app_version, Product.buildVersion)
      request.setParam(HiveKeys.KEY_app_version_display, Product.buildVersion)
      request.setParam(HiveKeys.KEY_age_gate_u13, Configuration.ageGateU13)
      // Lowercasing with Locale.US keeps the result independent of the device locale, where
      // Turkish rules, for example, would change how "I" is lowercased.
      request.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.value.lowercase(Locale.US))
      request.setParam(HiveKeys.KEY_timezone, Configuration.timezone)
      request.setParam(HiveKeys.KEY_did, account.did)
      request.setParam(HiveKeys.KEY_vid, account.vid)
      request.setParam(HiveKeys.KEY_vid_type, account.vidType)
      request.setParam(HiveKeys.KEY_player_token, account.accessToken)
      request.setParam(HiveKeys.KEY_uid, account.uid)
      request.setParam(HiveKeys.KEY_additionalinfo, PromotionNetwork.additionalInfo)


    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: $e")
    }

    return request.request()
  }

  /**
   * Reports a banner open using fields from a WebViewInfo. bucket_number receives null when the
   * info has no banner detail, while a missing groupId or isAdvGroup is sent as an explicit
   * JSONObject.NULL.
   */
  fun newsLogOpenAPI(webviewInfo: WebViewInfo, callback: (NewsLogOpenBanner) -> Unit) {
    val protocol = Protocol<NewsLogOpenBanner>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_pid, webviewInfo.pid)
      promotion.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)

      promotion.put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
      promotion.put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }
  }

  /**
   * Takes the same fields as newsLogOpenAPI but builds the click response type.
   */
  fun newsLogClickAPI(webviewInfo: WebViewInfo, callback: (NewsLogClickBanner) -> Unit) {
    val protocol = Protocol<NewsLogClickBanner>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_pid, webviewInfo.pid)
      promotion.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)

      promotion.put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
      promotion.put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }
  }

  /**
   * The analytics report comes after request and outside its callback, so it does not depend on
   * the server response.
   */
  fun reviewClick(userSelected: String, callback: (ReviewClick) -> Unit) {
    val protocol = Protocol<ReviewClick>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_type_button, userSelected)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }

    AnalyticsImpl.sendReviewClick(userSelected)
  }

  fun review(callback: (Review) -> Unit) {
    val protocol = Protocol<Review>()

    setBasePostBody(protocol)
    protocol.request { callback(it) }
  }

  /**
   * appindex and receiver_vid are set as top-level parameters after the base body, and no
   * promotion object is added. receiver_vid is the account vid as-is, with no placeholder for a
   * blank value.
   */
  fun uaSenderInfo(callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo?) -> Unit) {
    val protocol = Protocol<UaSenderInfo>()
    setBasePostBody(protocol)
    protocol.setParam("appindex", Configuration.appindex)
    protocol.setParam("receiver_vid", HiveLifecycle.account.vid)
    protocol.request { callback(it, it.senderInfo) }
  }

  /**
   * Turns each entry that getTimeContentsRequested records into an element of click_info, and
   * skips any value that is not a JSON object. For news or notice entries the key goes into
   * dashboard_nav_id and content_key is empty; all other types are the reverse. For example, key
   * "12" with type_webview "news" gives dashboard_nav_id "12" and content_key "".
   */
  fun badge(callback: ((com.galvivo.protocol.promotionv2.Badge) -> Unit)) {
    val protocol = Protocol<com.galvivo.protocol.promotionv2.Badge>()
    val promotion = JSONObject()
    val array = JSONArray()
    try {
      val timeContentsRequeste = PromotionBadgeManager.getTimeContentsRequested()
      val iterator: Iterator<*> = timeContentsRequeste.keys()
      while (iterator.hasNext()) {
        val key = iterator.next() as String
        val jsonObject = timeContentsRequeste.optJSONObject(key)
        if (jsonObject != null) {
          if (jsonObject.optString(
                  "type_webview"
              ) == "news" || (jsonObject.optString("type_webview") == "notice")
          ) {
            jsonObject.put(HiveKeys.KEY_dashboard_nav_id, key)
            jsonObject.put(HiveKeys.KEY_content_key, "")
          } else {
            jsonObject.put(HiveKeys.KEY_dashboard_nav_id, "")
            jsonObject.put(HiveKeys.KEY_content_key, key)
          }
          array.put(jsonObject)
        }
      }
      // An exception inside the loop skips this put, so the request is sent with an empty
      // promotion object.
      promotion.put("click_info", array)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] badge Exception: $e")
    }

    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }
  }

  /**
   * pid, close type, message and runtime are forwarded unchanged inside the promotion object.
   */
  fun videoClose(
      pid: Int,
      type: String,
      errorMessage: String,
      runtime: Int,
      callback: (VideoClose) -> Unit
  ) {
    val protocol = Protocol<VideoClose>()

    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_pid, pid)
      promotion.put(HiveKeys.KEY_type_video_close, type)
      promotion.put(HiveKeys.KEY_message, errorMessage)
      promotion.put(HiveKeys.KEY_runtime, runtime)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
    }
    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)
    protocol.request { callback(it) }
  }

  fun videoEnd(pid: Int, callback: (VideoEnd) -> Unit) {
    val protocol = Protocol<VideoEnd>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_pid, pid)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
    }
    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)

    protocol.request { callback(it) }
  }

  /**
   * Overload keyed by pid alone: group_id and is_adv_group are always JSON null, and bucket_number
   * is never sent.
   */
  fun newsLogClickAPI(pid: Int, callback: (NewsLogClickBanner) -> Unit) {
    val protocol = Protocol<NewsLogClickBanner>()
    val promotion = JSONObject()
    try {
      promotion.put(HiveKeys.KEY_pid, pid)
      promotion.put(HiveKeys.KEY_group_id, JSONObject.NULL)
      promotion.put(HiveKeys.KEY_is_adv_group, JSONObject.NULL)
    } catch (e: Exception) {
      LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
    }
    setBasePostBody(protocol)
    protocol.setParam(HiveKeys.KEY_promotion, promotion)

    protocol.request { callback(it) }
  }

  /**
   * Reads one web view entry. optString and optInt turn missing keys into "" and 0, so an absent
   * url becomes "" rather than null. Nested objects are created only when their key holds an
   * object. groupId and isAdvGroup use the OrNull readers so absence stays null, and the newsLog
   * methods later send that as JSON null. originJson refers to the same input object.
   */
  class WebViewInfo(private val jsonObj: JSONObject) {
    var url: String = ""
    var typeWebView: String = ""
    var contentKey: String = ""
    var pid: Int = 0
    var state: Int = 0
    var style: String = ""
    var badge: Badge? = null
    var appearance: ViewAppearance? = null
    var bannerDetail: BannerDetail? = null
    var originJson = jsonObj
    var webBanner: WebBanner? = null
    var groupId: String? = null
    var isAdvGroup: Boolean? = null

    init {
      url = jsonObj.optString("url")
      typeWebView = jsonObj.optString("type_webview")
      contentKey = jsonObj.optString("content_key")
      pid = jsonObj.optInt("pid")
      state = jsonObj.optInt("state")
      style = jsonObj.optString("style")
      jsonObj.optJSONObject("badge")?.let {
        badge = Badge(it)
      }
      jsonObj.optJSONObject("appearance")?.let {
        appearance = ViewAppearance(it)
      }
      jsonObj.optJSONObject("banner_detail")?.let {
        bannerDetail = BannerDetail(it)
      }
      jsonObj.optJSONObject("web_banner")?.let {
        webBanner = WebBanner(it)
      }
      groupId = jsonObj.optStringOrNull("group_id")
      isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
    }

    /**
     * Prints the source JSON with an indent of 4 spaces, not the values held in the fields.
     */
    override fun toString(): String {
      return jsonObj.toString(4)
    }
  }

  /**
   * All three keys are read with throwing getters in order, and the catch keeps values already
   * assigned. For example, a missing startdate leaves typeBadge set but startDate and expire at
   * -1.
   */
  class Badge(private val jsonObj: JSONObject) {
    var typeBadge: String = ""
    var startDate: Int = -1
    var expire: Int = -1

    init {
      try {
        typeBadge = jsonObj.getString("type_badge")
        startDate = jsonObj.getInt("startdate")
        expire = jsonObj.getInt("expire_second")
      } catch (e: Exception) {
        LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
      }
    }

    override fun toString(): String {
      return jsonObj.toString(4)
    }
  }

  /**
   * type is read with getString, so a missing type throws before the colors are read. Because the
   * defaults match the opt fallbacks, the colors end up the same either way.
   */
  class ViewAppearance(private val jsonObj: JSONObject) {
    var type: String = ""
    var frameColor: String = "#ff9030"
    var navbarColor: String = "#ba9d81"
    var navbarButtonInactiveColor: String = "#f9f9f9"

    init {
      try {
        type = jsonObj.getString("type")
        frameColor = jsonObj.optString("frame_color", "#ff9030")
        navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
        navbarButtonInactiveColor =
            jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
      } catch (e: Exception) {
        LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
      }
    }

    override fun toString(): String {
      return jsonObj.toString(4)
    }
  }

  /**
   * rawdata is the compact string form of the input. image, interwork_url, link and type_link are
   * read in order with getString, so the first missing key stops the rest. For example, a missing
   * link leaves bannerLink, typeLink and eventPeriod null while imageUrl and interworkUrl are set.
   * Only JSONException is caught.
   */
  class BannerDetail(private val jsonObj: JSONObject) {

    var rawdata: String = jsonObj.toString()
    var bucketNumber: Int = 0
    var imageUrl: String? = null
    var interworkUrl: String? = null
    var bannerLink: String? = null
    var typeLink: String? = null
    var eventPeriod: EventPeriod? = null

    init {
      try {
        bucketNumber = jsonObj.optInt("bucket_number")
        imageUrl = jsonObj.getString("image")
        interworkUrl = jsonObj.getString("interwork_url")
        bannerLink = jsonObj.getString("link")
        typeLink = jsonObj.getString("type_link")

        jsonObj.optJSONObject("event_period")?.let {
          eventPeriod = EventPeriod(it)
        }
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }

    override fun toString(): String {
      return jsonObj.toString(4)
    }

    /**
     * Text fields are read only when visiable is exactly "y"; otherwise all three stay null. When
     * they are read, a missing text stays null because of the null fallback, while a missing
     * message or time becomes "".
     */
    class EventPeriod(jsonObj: JSONObject) {
      var visiable: String = "n"
      var periodText: String? = null
      var message: String? = null
      var time: String? = null

      init {
        try {
          visiable = jsonObj.optString("visiable", "n")
          if ("y" == visiable) {
            periodText = jsonObj.optString("text", null)
            message = jsonObj.optString("message")
            time = jsonObj.optString("time")
          }
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      }
    }
  }

  /**
   * use becomes 0 when the key is missing or not a number.
   */
  class WebBanner(private val jsonObj: JSONObject) {
    var use: Int = 0

    init {
      use = jsonObj.optInt("use")
    }

    override fun toString(): String {
      return jsonObj.toString(4)
    }
  }

  /**
   * A missing images array leaves the list empty. A non-object element makes getJSONObject throw,
   * which ends the loop, and the images before it are kept.
   */
  class BannerImageInfo(private val jsonObj: JSONObject) {
    var pid: Int = 0
    var imageUrls: ArrayList<BannerImage> = ArrayList()

    init {
      try {
        pid = jsonObj.optInt("pid")
        val jsonArray = jsonObj.optJSONArray("images")
        if (jsonArray != null) {
          val len = jsonArray.length()

          for (i in 0 until len) {
            imageUrls.add(BannerImage(jsonArray.getJSONObject(i)))
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }

    override fun toString(): String {
      return jsonObj.toString(4)
    }

    /**
     * url is required: if it is missing, url stays null while bucketNumber has already been read.
     */
    class BannerImage(jsonObject: JSONObject) {
      var bucketNumber: Int = 0
      var url: String? = null

      init {
        try {
          bucketNumber = jsonObject.optInt("bucket_number")
          url = jsonObject.getString("url")
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      }
    }
  }

  /**
   * Every scalar field falls back to "" or 0 when missing, and icon and contents stay null unless
   * their keys hold objects.
   */
  class Menu(private val jsonObject: JSONObject) {
    var id: Int = 0
    var order: Int = 0
    var title = ""
    var promotionType = ""
    var bannerType = ""
    var icon: Icon? = null
    var lastBannerUpdated: Int = 0
    var contents: Contents? = null

    init {
      id = jsonObject.optInt("id")
      order = jsonObject.optInt("order")
      title = jsonObject.optString("title")
      promotionType = jsonObject.optString("promotion_type")
      bannerType = jsonObject.optString("banner_type")
      lastBannerUpdated = jsonObject.optInt("last_banner_updated")

      jsonObject.optJSONObject("icon")?.let {
        icon = Icon(it)
      }

      jsonObject.optJSONObject("contents")?.let {
        contents = Contents(it)
      }
    }

    override fun toString(): String {
      return jsonObject.toString(4)
    }

    /**
     * Each field becomes "" when its key is missing.
     */
    class Contents(private val jsonObject: JSONObject) {
      var area = ""
      var link = ""
      var accept = ""

      init {
        area = jsonObject.optString("area")
        link = jsonObject.optString("link")
        accept = jsonObject.optString("accept")
      }

      override fun toString(): String {
        return jsonObject.toString(4)
      }
    }

    /**
     * Each icon field becomes "" when its key is missing.
     */
    class Icon(private val jsonObject: JSONObject) {
      var onLightDark = ""
      var offLight = ""
      var offDark = ""

      init {
        onLightDark = jsonObject.optString("on_light_dark")
        offLight = jsonObject.optString("off_light")
        offDark = jsonObject.optString("off_dark")
      }

      override fun toString(): String {
        return jsonObject.toString(4)
      }
    }
  }

  /**
   * The value is sent as api_name by increaseCount. NEWS is the only constant.
   */
  enum class IncreaseCountSupportType(val value: String) {
    NEWS("news")
  }

}
