/*
 * Builds full endpoint URLs for many backend services and maps request URLs to mirror hosts. Each
 * nested object implements Server. Its server getter loads a separate object named after the
 * implementer plus "HexUrl", reads the string property for the current Configuration.zone and
 * decodes it from hex. Each endpoint property then appends a fixed path to that base. Nothing is
 * cached, so every property read repeats the reflection and decoding and follows the zone in
 * effect at that moment. Mirror lookup parses a JSON object from Configuration.mirrorUrl, or from
 * the decoded MirrorDomain value, and records a hit in Configuration.isMirrorUrlDirect.
 */
package com.galvivo.protocol

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveZoneType
import java.net.URL
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

/**
 * Singleton namespace that keeps no state of its own; the mutable state it reads and writes lives
 * in Configuration.
 */
object UrlManager {
    // Looks up the mirror entry whose key matches the input URL's host + path.
    fun getMirrorUrl(inputUrl: String): String? {
        // A value stored through setMirrorUrl wins. Otherwise the default comes from MirrorDomain,
        // which needs reflection and hex decoding and yields "" if that fails.
        val mirrorUrl = Configuration.mirrorUrl ?: MirrorDomain.defaultMirrorDomain
        var result: String? = null
        // Blank text, including "" from a failed default lookup, skips parsing and returns null
        // without logging anything.
        if (mirrorUrl.isNotBlank()) {
            try {
                // The text must be a JSON object; malformed text throws JSONException, which is
                // caught below so the call logs a warning and returns null.
                val json = JSONObject(mirrorUrl)
                // Input without a scheme, or with an unknown protocol, throws
                // MalformedURLException here and ends in the same catch.
                val url = URL(inputUrl)
                // The key is host plus path only, so port, query and fragment are dropped. For
                // example, host "h", port 8080, path "/p" and query "?x=1" give the key "h/p", and
                // the query does not reach the result.
                val hostPath = url.host + url.path
                // Linear scan with exact string comparison, so a key differing only in case or a
                // trailing slash does not match.
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key == hostPath) {
                        result = url.protocol + "://" + json.getString(key)
                        // This method only ever sets the flag to true and never clears it on a
                        // miss, so a later miss leaves it true.
                        Configuration.isMirrorUrlDirect = true
                        // Keys in a JSONObject are distinct, so stopping at the first match loses
                        // nothing.
                        break
                    }
                }
            } catch (e: Exception) {
                // A bad JSON text or a bad URL is logged as a warning with the input and the
                // message. The result is still null at this point because the assignment above is
                // never followed by a throwing step.
                Logger.protocolLog(
                    "[UrlManager] getMirrorUrl(inputUrl: $inputUrl) \ne: ${e.message}",
                    Logger.LogType.Warning
                )
            }
        }
        // Null covers three cases: no mirror text, no matching key and a parse failure. The caller
        // cannot tell which one happened.
        return result
    }

    /**
     * Replaces any earlier map with the whole object serialized as text. getMirrorUrl re-parses
     * this text on every call and prefers it over the MirrorDomain default.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    /**
     * The implementing object's simple name is part of the lookup, so renaming an implementer
     * changes which HexUrl class is loaded.
     */
    interface Server {
        // Resolves the hex-encoded base URL from the matching "<Name>HexUrl" object for the current zone.
        val server: String
            get() = runCatching {
                // For example, AuthV4 looks up "com.galvivo.protocol.AuthV4HexUrl". That class must
                // keep its name at runtime, or the lookup fails.
                val className = "com.galvivo.protocol.${this::class.simpleName}HexUrl"
                // Class.forName throws ClassNotFoundException when the class is absent, which ends
                // in "" through onFailure. objectInstance is null when the class is not a Kotlin
                // object declaration, which also gives "".
                val hexUrlObject = Class.forName(className).kotlin.objectInstance
                val hexServer = if (hexUrlObject != null) {
                    // The when is used as an expression without else, so it must cover every
                    // HiveZoneType value; adding a zone requires a new branch here.
                    when (Configuration.zone) {
                        // A null property value falls back to "" through the elvis operator below.
                        // A missing property makes getProperty throw, which is logged and also
                        // gives "".
                        HiveZoneType.REAL -> getProperty<String?>(hexUrlObject, "real")
                        HiveZoneType.SANDBOX -> getProperty<String?>(hexUrlObject, "sandbox")
                        HiveZoneType.TEST -> getProperty<String?>(hexUrlObject, "test")
                        HiveZoneType.DEV -> getProperty<String?>(hexUrlObject, "dev")
                    } ?: ""
                } else {
                    ""
                }

                // Decoding runs on every access. An odd-length or non-hex value throws inside
                // runCatching and produces "".
                hexToStr(hexServer)
            }.onFailure {
                // Failures are logged only at debug level and the getter returns "". Endpoint URLs
                // then degrade to bare paths such as "/auth/signin" instead of throwing.
                Logger.d("Failed UrlManager.Server.getServer()\nThrowable: ${it.message}")
            }.getOrDefault("")

        /**
         * Finds a member property by name through Kotlin reflection; first throws
         * NoSuchElementException when no property has that name. The cast to R is unchecked, so a
         * type mismatch surfaces where the value is used rather than here.
         */
        fun <R> getProperty(instance: Any, propertyName: String): R {
            @Suppress("UNCHECKED_CAST")
            val property = instance::class.memberProperties.first { it.name == propertyName } as KProperty1<Any, *>
            @Suppress("UNCHECKED_CAST")
            return property.get(instance) as R
        }

        /**
         * Each pair of hex digits becomes one char with that code in 0..255, so "41" becomes "A".
         * Multibyte UTF-8 sequences come out as separate chars instead of decoded text. Empty
         * input gives "".
         */
        fun hexToStr(hex: String): String {
            val sb = StringBuilder("")

            var i = 0
            while (i < hex.length) {
                // With an odd length, the last substring runs past the end and throws
                // StringIndexOutOfBoundsException.
                val output = hex.substring(i, i + 2)
                // toInt(16) accepts upper and lower case digits; a pair that is not hex throws
                // NumberFormatException.
                sb.append(output.toInt(16).toChar())
                i += 2
            }

            return sb.toString()
        }
    }

    /**
     * All ten properties resolve to the same gateway URL, so the URL alone does not distinguish
     * these requests.
     */
    object ActiveUser: Server {
        val getConfig: String
            get() = server + "/gateway.php"
        val updateDid: String
            get() = server + "/gateway.php"
        val getDid: String
            get() = server + "/gateway.php"
        val getAgreement: String
            get() = server + "/gateway.php"
        val getNotice: String
            get() = server + "/gateway.php"
        val referrer: String
            get() = server + "/gateway.php"
        val download: String
            get() = server + "/gateway.php"
        val sessionLog: String
            get() = server + "/gateway.php"
        val agreement: String
            get() = server + "/gateway.php"
        val getWhiteListDomainByActiveUser: String
            get() = server + "/gateway.php"

    }

    /**
     * Uses the same path as StandByCcu, but the base comes from a different HexUrl object, so the
     * two can point at different hosts.
     */
    object ActiveCcu: Server {
        val ccu: String
            get() = server + "/ccu3"
    }

    object Analytics: Server {
        val analyticsLog: String
            get() = server + "/v1/recv"
    }

    /**
     * Reading several of these properties in a row repeats the full reflective lookup and hex
     * decoding each time.
     */
    object AuthV4: Server {
        val idp: String
            get() = server + "/idp"
        val signIn: String
            get() = server + "/auth/signin"
        val signInIdp: String
            get() = server + "/auth/signinidp"
        val signInPlayer: String
            get() = server + "/auth/signinplayer"
        val signOut: String
            get() = server + "/auth/signout"
        val connect: String
            get() = server + "/auth/connect"
        val disconnect: String
            get() = server + "/auth/disconnect"
        val selectIdp: String
            get() = server + "/auth/selectidp"
        val customAuthConnect: String
            get() = server + "/customauth/connect"
        val customAuthSignInIdp: String
            get() = server + "/customauth/signinidp"
        val getUid: String
            get() = server + "/token/get-uid"
        val getToken: String
            get() = server + "/token/get-token"
        val blacklist: String
            get() = server + "/blacklist"
        val smsSend: String
            get() = server + "/sms/send"
        val smsVerify: String
            get() = server + "/sms/verify"
        val isGamerId: String
            get() = server + "/player/is-gamerid"
        val playerDelete: String
            get() = server + "/player/delete"
        val viewSelectIdp: String
            get() = server + "/view/selectidp"
        val viewIdp: String
            get() = server + "/view/idp"
        val getPolicy: String
            get() = server + "/player/get-policy"
        val authIdpToken: String
            get() = server + "/auth/idp-token"
        val authIdp: String
            get() = server + "/auth/idp"
        val getIdpUid: String
            get() = server + "/player/get-idpuid"
        val deviceAdd: String
            get() = server + "/device/add"
        val deviceDelete: String
            get() = server + "/device/delete"
        val deviceDeleteUser: String
            get() = server + "/device/delete-user"
        val deviceGet: String
            get() = server + "/device/get"
        val deviceGetSeq: String
            get() = server + "/device/get-seq"
        val deviceModify: String
            get() = server + "/device/modify"
        val deviceModifyUser: String
            get() = server + "/device/modify-user"
        val deviceSetUser: String
            get() = server + "/device/set-user"
        val talkplusGetToken: String
            get() = server + "/talkplus/get-token"


    }

    /**
     * authIdpToken and authIdp reuse AuthV4's paths on a base looked up under a different class
     * name.
     */
    object AuthCP: Server {
        val authIdpToken: String
            get() = server + "/auth/idp-token"
        val authIdp: String
            get() = server + "/auth/idp"
    }

    /**
     * Each property appends one lowercase path segment to the same base.
     */
    object ChinaMarketCallbackUrl: Server {
        val tencent: String
            get() = server + "/tencent"
        val vivo: String
            get() = server + "/vivo"
        val oppo: String
            get() = server + "/oppo"
        val xiaomi: String
            get() = server + "/xiaomi"
    }

    /**
     * Returns the decoded value with no path appended, so the stored value is used as it is rather
     * than as a URL base.
     */
    object Fcm: Server {
        val apiKey: String
            get() = server
    }

    /**
     * Every path sits under /api and uses camel-case segment names.
     */
    object LoginCenter: Server {
        val login: String
            get() = server + "/api/login"
        val logout: String
            get() = server + "/api/logout"
        val update: String
            get() = server + "/api/update"
        val getVid: String
            get() = server + "/api/getVid"
        val getUid: String
            get() = server + "/api/getUid"
        val preLogin: String
            get() = server + "/api/preLogin"
        val guestLogin: String
            get() = server + "/api/guestLogin"
        val signOut: String
            get() = server + "/api/signOut"
    }

    /**
     * Token registration uses a versioned path, /push/2/tokens, while the other paths are
     * unversioned.
     */
    object PushV4: Server {
        val tokens: String
            get() = server + "/push/2/tokens"
        val agreement: String
            get() = server + "/push/agreement"
        val senderId: String
            get() = server + "/push/apps/google/senderId"
        val opens: String
            get() = server + "/push/opens"
        val fcmInfo: String
            get() = server + "/push/apps/fcm/info"
        val agreementInfo: String
            get() = server + "/push/agreement/info"

    }

    /**
     * init uses the same /api/init path as Offerwall.init, but the base is resolved through a
     * different HexUrl object.
     */
    object PromotionV2: Server {
        val cpa: String
            get() = server + "/api/cpa"
        val cpi: String
            get() = server + "/api/cpi"
        val banner: String
            get() = server + "/api/banner"
        val bannerList: String
            get() = server + "/api/banner/list"
        val moreGames: String
            get() = server + "/api/moregames"
        val moreGamesClick: String
            get() = server + "/api/moregames/click"
        val review: String
            get() = server + "/api/review"
        val reviewClick: String
            get() = server + "/api/review/click"
        val companion: String
            get() = server + "/api/get/companion"
        val custemBoard: String
            get() = server + "/custom/board"
        val customView: String
            get() = server + "/custom/view"
        val news: String
            get() = server + "/news"
        val newsSpot: String
            get() = server + "/news/spot"
        val newsBanner: String
            get() = server + "/news/banner"
        val newsNotice: String
            get() = server + "/news/notice"
        val init: String
            get() = server + "/api/init"
        val direct: String
            get() = server + "/news/direct"
        val newsLogClickBanner: String
            get() = server + "/news/log_click/banner_image"
        val uaUser: String
            get() = server + "/ua/user"
        val uaSenderInfo: String
            get() = server + "/ua/getSenderVid"
        val videoClose: String
            get() = server + "/video/close"
        val videoEnd: String
            get() = server + "/video/end"
        val badge: String
            get() = server + "/api/getbadge"
        val offerwall: String
            get() = server + "/offerwall"
        val navigation: String
            get() = server + "/api/dashboard/nav"
        val increaseCount: String
            get() = server + "/api/invoice/increase_count"
        val newsLogOpenBanner: String
            get() = server + "/news/log_open/banner_image"


    }

    /**
     * Four user-data paths that all live under /users on one base.
     */
    object DataStore: Server {
        val insert: String
            get() = server + "/users/insert"
        val get: String
            get() = server + "/users/get"
        val getUserKey: String
            get() = server + "/users/get/userkey"
        val getDataKey: String
            get() = server + "/users/get/datakey"

    }

    object WithHive: Server {
        /**
         * Inserts a company segment only when Configuration.company is not blank. For example,
         * company "c" gives server + "/c/ask", and a blank company gives server + "/ask".
         */
        val customerAsk: String
            get() = server + "${if (Configuration.company.isNotBlank()) "/${Configuration.company}" else ""}/ask"

    }

    object HiveStore: Server {
        val paymentOrder: String
            get() = server + "/payment/order"
        val getCheckUrl: String
            get() = server + "/payment/order/get_check_url"

    }

    /**
     * Same path as ActiveCcu but with its own base lookup.
     */
    object StandByCcu: Server {
        val ccu: String
            get() = server + "/ccu3"
    }

    object Chatbot: Server {
        val chat: String
            get() = server + "/chat/cs"
    }

    /**
     * All five operations share the /module/api URL.
     */
    object LebiApiV2: Server {
        val initialize: String
            get() = server + "/module/api"
        val balance: String
            get() = server + "/module/api"
        val purchase: String
            get() = server + "/module/api"
        val verifyOrder: String
            get() = server + "/module/api"
        val restore: String
            get() = server + "/module/api"

    }

    /**
     * Every path ends in the .c2s suffix under /common/billing.
     */
    object IapV1: Server {
        val verify: String
            get() = server + "/common/billing/verify.c2s"
        val check: String
            get() = server + "/common/billing/check2.c2s"
        val init: String
            get() = server + "/common/billing/init.c2s"
        val log: String
            get() = server + "/common/billing/log.c2s"

    }

    /**
     * All five properties resolve to one /api/call URL.
     */
    object IapV2: Server {
        val market: String
            get() = server + "/api/call"
        val purchase: String
            get() = server + "/api/call"
        val shop: String
            get() = server + "/api/call"
        val purchaseCheck: String
            get() = server + "/api/call"
        val shopBadge: String
            get() = server + "/api/call"

    }

    /**
     * Five of the seven properties share /api_v4/call; only refundInfo and signature have distinct
     * paths.
     */
    object IapV4: Server {
        val product: String
            get() = server + "/api_v4/call"
        val purchase: String
            get() = server + "/api_v4/call"
        val prePurchase: String
            get() = server + "/api_v4/call"
        val postPurchase: String
            get() = server + "/api_v4/call"
        val market: String
            get() = server + "/api_v4/call"
        val refundInfo: String
            get() = server + "/api_v4/refund/info"
        val signature: String
            get() = server + "/api_v4/signature/vivo"

    }

    /**
     * Kept apart from IapV4, so its base is looked up from its own HexUrl object.
     */
    object IapV4Verify: Server {
        val verifyRepayment: String
            get() = server + "/api_v4/verify_repayment"
    }

    /**
     * Some of these paths, such as moreGames and review, match PromotionV2 paths but resolve
     * against this object's own base.
     */
    object Mercury: Server {
        val init: String
            get() = server + "/init"
        val main: String
            get() = server + "/mercury_new"
        val eventBanner: String
            get() = server + "/api/eventbanner"
        val moreGames: String
            get() = server + "/api/moregames"
        val moreGamesLogging: String
            get() = server + "/logging/moregames"
        val customBoard: String
            get() = server + "/custom_board"
        val notice: String
            get() = server + "/notice"
        val review: String
            get() = server + "/api/review"
        val reviewLogging: String
            get() = server + "/logging/review"
        val videoClose: String
            get() = server + "/video/close"
        val videoEnd: String
            get() = server + "/video/end"
        val badge: String
            get() = server + "/init/badge"
        val fullBanner: String
            get() = server + "/mercury_new/fullbanner"
        val checkUid: String
            get() = server + "/api/checkUid"

    }

    /**
     * adultConfirm is the base with a trailing slash. If resolution fails, it is just "/".
     */
    object AdultConfirm: Server {
        val adultConfirm: String
            get() = server + "/"
        val adultCheck: String
            get() = server + "/api/call"

    }

    object LebiApiV1: Server {
        val init: String
            get() = server + "/module/BillRequest2.c2s"
        val balance: String
            get() = server + "/module/BillRequest2.c2s"
        val buyItem: String
            get() = server + "/module/BillRequest2.c2s"

    }

    object SocialFriendWeb: Server {
        val message: String
            get() = server + "/message"

    }

    /**
     * undefinedRequest is the bare base with a trailing slash; the other properties are fixed page
     * paths.
     */
    object SocialWeb: Server {
        val undefinedRequest: String
            get() = server + "/"
        val login: String
            get() = server + "/auth"
        val game: String
            get() = server + "/game"
        val profile: String
            get() = server + "/profile"
        val home: String
            get() = server + "/home"
        val editProfilePicture: String
            get() = server + "/edit/profile/picture"
        val editFacebook: String
            get() = server + "/edit/facebook"
        val inquiry: String
            get() = server + "/inquiry"
        val guestAcquire: String
            get() = server + "/guest"
        val guestBind: String
            get() = server + "/guest/bind"
        val loginByPGS: String
            get() = server + "/pgs/signup"
        val logout: String
            get() = server + "/auth/logout_proc"

    }

    /**
     * Mixes unversioned and /v2 user paths on the same base.
     */
    object SocialApi: Server {
        val wallWrite: String
            get() = server + "/wall/write"
        val user: String
            get() = server + "/user"
        val users: String
            get() = server + "/users"
        val guest: String
            get() = server + "/guest/create"
        val guestAuth: String
            get() = server + "/guest/auth"
        val guestGenereate: String
            get() = server + "/guest/generate"
        val guestKey: String
            get() = server + "/guest/key"
        val guestLogin: String
            get() = server + "/guest/login"
        val guestStatusSaveData: String
            get() = server + "/guest/status_savedata"
        val undefinedRequest: String
            get() = server + "/"
        val socialConnect: String
            get() = server + "/social/connect"
        val deviceUsePGS: String
            get() = server + "/device/use_pgs"
        val deviceRegistered: String
            get() = server + "/device/registered"
        val userV2: String
            get() = server + "/v2/user"
        val acaLoginPlayGamesService: String
            get() = server + "/aca_login_play_games_service"
        val acaLoginPlayGamesServiceSet: String
            get() = server + "/aca_login_play_games_service_set"
        val acaUserQuitRequest: String
            get() = server + "/aca_user_quit_request"
        val userModify: String
            get() = server + "/user/modify_info"
        val userMe: String
            get() = server + "/user/me"
        val userMeNotifications: String
            get() = server + "/user/me/notifications"
        val userMeV2: String
            get() = server + "/v2/user/me"
        val usersV2: String
            get() = server + "/v2/users"

    }

    /**
     * Save-data and upload paths; undefinedRequest again yields the base plus "/".
     */
    object SocialOtherApi: Server {
        val saveDataUpload: String
            get() = server + "/savedata/upload"
        val saveDataDownload: String
            get() = server + "/savedata/download"
        val saveDataDelete: String
            get() = server + "/savedata/delete"
        val undefinedRequest: String
            get() = server + "/"
        val uploadImage: String
            get() = server + "/upload/image_with_json"

    }

    /**
     * Mixes v1 and /api/v2 friend paths on one base.
     */
    object SocialFriendApi: Server {
        val friendsAllV2: String
            get() = server + "/api/v2/friends"
        val friendsInGame: String
            get() = server + "/api/friends/game"
        val friendsAll: String
            get() = server + "/api/friends"
        val friendsInfo: String
            get() = server + "/api/friends/info"
        val friendsOutGame: String
            get() = server + "/api/friends/other"
        @Deprecated(message = "GCPSDK-294")
        val addressBookSync: String
            get() = server + "/api/addressbook/addressbooksync"
        @Deprecated(message = "GCPSDK-294")
        val addressBookSyncCount: String
            get() = server + "/api/addressbook/addressbooksynccount"
        val friendsRequestList: String
            get() = server + "/api/friends/request_list"
        val friendsReceiveList: String
            get() = server + "/api/v2/friends/receive_list"
        val friendsRequest: String
            get() = server + "/api/friends/request"
        val friendsRejectRequest: String
            get() = server + "/api/friends/reject_request"
        val messageWrite: String
            get() = server + "/api/message/write"
        val friendsInGameV2: String
            get() = server + "/api/v2/friends/game"
        val messageNotiCount: String
            get() = server + "/api/message/noticount"
        val friendsFacebookRequest: String
            get() = server + "/api/friends/facebook"
        val friendsOutGameV2: String
            get() = server + "/api/v2/friends/other"
        val friendsInvite: String
            get() = server + "/api/message/get_invitations"

    }

    object UserEngagement: Server {
        val consumeCoupon: String
            get() = server + "/ci/coupon/coupon_use/submit"

    }

    /**
     * Each endpoint is a .php script under /api.
     */
    object Push: Server {
        val sender: String
            get() = server + "/api/sender.php"
        val confirm: String
            get() = server + "/api/confirm.php"
        val agreeV1Set: String
            get() = server + "/api/agree/v1/set.php"
        val agreeV1Get: String
            get() = server + "/api/agree/v1/get.php"
        val tokenReg: String
            get() = server + "/api/token_reg.php"
        val tokenUnreg: String
            get() = server + "/api/token_unreg.php"

    }

    /**
     * web is the base with a trailing slash, while init and reward are API paths.
     */
    object Offerwall: Server {
        val init: String
            get() = server + "/api/init"
        val reward: String
            get() = server + "/api/reward"
        val web: String
            get() = server + "/"

    }

    object LebiWeb: Server {
        val charge: String
            get() = server + "/cn/login/BillLogin.jsp"

    }

    object ProfileWeb: Server {
        val view: String
            get() = server + "/v4/view/profile/information"

    }

    object Membership: Server {
        val getId: String
            get() = server + "/api/token/get-id"
        val login: String
            get() = server + "/main/login"
        val getGdpr: String
            get() = server + "/server/policy/get-gdpr"
        val getView: String
            get() = server + "/login/gdpr/get-view"
        val getSession: String
            get() = server + "/api/player/get-session"

    }

    object CustomerCenter: Server {
        val inquiry: String
            get() = server + "/"

    }

    /**
     * Appending "" leaves the resolved base unchanged, so deviceManagement equals server exactly.
     */
    object Terms: Server {
        val deviceManagement: String
            get() = server + ""

    }

    /**
     * getMirrorUrl falls back to this value, so the decoded text must be a JSON object of mirror
     * pairs. Anything else makes every fallback lookup log a warning and return null.
     */
    object MirrorDomain: Server {
        val defaultMirrorDomain: String
            get() = server + ""

    }

    /**
     * Profile paths; three of them carry a /v4 prefix.
     */
    object ProfileApi: Server {
        val profileGetUser: String
            get() = server + "/profile/get-user"
        val upload: String
            get() = server + "/v4/profile/upload"
        val uploadFile: String
            get() = server + "/v4/profile/upload-file"
        val getPlayer: String
            get() = server + "/v4/profile/get-player"

    }

    /**
     * Most paths live under /provision; verifyRemoteLogging uses /configuration on the same base.
     */
    object Provision: Server {
        val addSetInfo: String
            get() = server + "/provision/addset-info"
        val addDownload: String
            get() = server + "/provision/add-download"
        val getBlockedCountry: String
            get() = server + "/provision/get-blocked-country"
        val getMaintenance: String
            get() = server + "/provision/get-maintenance"
        val integration: String
            get() = server + "/provision/integration"
        val getAgreement: String
            get() = server + "/provision/get-agreement"
        val getInfo: String
            get() = server + "/provision/get-info"
        val metadataInitInteraction: String
            get() = server + "/provision/metadata-init-interaction"
        val agreementDetermineBasePlayer: String
            get() = server + "/provision/agreement-determine-base-player"
        val verifyRemoteLogging: String
            get() = server + "/configuration/verifyRemoteLogging"
        val noticePopupSettleBill: String
            get() = server + "/provision/notice-popup-settle-bill"

    }

    /**
     * One path that resolves a country code on its own base.
     */
    object TimeZone: Server {
        val getCountryCodeByIp: String
            get() = server + "/public/api/getCountryCodeByIp"

    }

    /**
     * Four verification paths, all under /v4.
     */
    object ChinaApi: Server {
        val chinaVerifyPhoneConfirm: String
            get() = server + "/v4/china_verify_phone_confirm"
        val chinaVerifyPhone: String
            get() = server + "/v4/china_verify_phone"
        val chinaVerifyPhoneSendCode: String
            get() = server + "/v4/china_verify_phone_send_code"
        val chinaVerifyRealName: String
            get() = server + "/v4/china_verify_realname"

    }

    /**
     * A single view path appended to this object's base.
     */
    object CommunityWeb: Server {
        val view: String
            get() = server + "/login_webview"

    }

}
