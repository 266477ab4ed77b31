/*
 * Builds and sends the SDK's authentication, profile and provisioning requests, and turns each
 * server reply into a ResultAPI. Every call creates a fresh Protocol for one endpoint and fills it
 * with identifiers from three sources: values stored in Property (the DID, agreed-terms data and
 * serialized player info), settings from Configuration/ConfigurationImpl, and device facts from
 * Android. Some calls then hand the parsed response to a callback; suspend functions and launched
 * coroutines instead wait on the blocking request and return or call back from there. All replies
 * pass through one private mapping that groups the server result code by its thousands digit. The
 * metadata and integration calls also save their successful payloads in Property, so a later call
 * made while offline can replay them.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.Result
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.AuthIdpToken
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetAuthIdp
import com.galvivo.protocol.authv4.GetHiveTalkPlusLoginToken
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.IsGamerId
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.membership.Membership
import com.galvivo.protocol.profileapi.GetPlayer
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.profileapi.UploadFile
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AddSetInfo
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetBlockedCountry
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.protocol.provision.NoticePopupSettleBill
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/**
 * As a Kotlin object, its settle-bill map and the nested latch holder are single instances shared
 * by every caller in the process.
 */
@Suppress("ObjectPropertyName")
internal object AuthV4Network {
    // Whether the settle-bill notice popup was already reported, per notice type (1..4)
    val noticePopupSettleBillReqResult: MutableMap<Int, Boolean> =
        mutableMapOf(1 to false, 2 to false, 3 to false, 4 to false)

    /**
     * Each coroutine-based call below starts a new CoroutineScope on this dispatcher, so its
     * callback runs on a background IO thread rather than on the caller's thread; nothing here
     * keeps or cancels those scopes.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Requests a login token for the given player. The app id comes from Configuration and the DID
     * from playerInfo itself rather than from the stored Property DID. Parameters are set without
     * a try block, so an exception from setParam reaches the caller before any request is sent.
     */
    internal fun getHiveTalkPlusLoginToken(
        playerInfo: AuthV4.PlayerInfo,
        callback: (
            result: ResultAPI,
            hive_talk_plus_login_token: String?
        ) -> Unit
    ) {
        val protocol = Protocol<GetHiveTalkPlusLoginToken>()

        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_did, playerInfo.did)
        protocol.setParam(KEY_player_id, playerInfo.playerId)
        protocol.setHeader(KEY_Authorization, playerInfo.playerToken)

        protocol.request { getHiveTalkPlusLoginToken ->
            val response = getHiveTalkPlusLoginToken.response
            // The token is passed through exactly as the response holds it, so a caller should
            // check the mapped result before using the token.
            callback(response.toResultAPI(), response.hiveTalkPlusLoginToken)
        }
    }

    /**
     * Signs an existing player back in, using that player's id and token. The callback's third
     * argument is the playerInfo passed in, not one read from the response.
     */
    internal fun signInPlayer(
        playerInfo: AuthV4.PlayerInfo,
        callback: (
            result: ResultAPI,
            signInPlayer: SignInPlayer?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        val protocol = Protocol<SignInPlayer>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // The stored agreed-terms string is parsed into a JSONArray only when it is non-blank. A
        // blank value, or one that fails to parse, leaves the array null; the parse failure is
        // only logged, and the request still goes out.
        var agreementJSONArray: JSONArray? = null
        try {
            if (agreement.isNullOrBlank().not()) {
                agreementJSONArray = JSONArray(agreement)
            }
        } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
        }

        // If any setParam below throws, the remaining parameters are skipped, but the request is
        // still sent with whatever was set before the exception.
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            // A missing agreement array is sent as JSONObject.NULL, the org.json null sentinel, so
            // the key carries an explicit JSON null.
            protocol.setParam(
                KEY_agreement,
                agreementJSONArray ?: JSONObject.NULL
            )
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] authSignInPlayer Exception: $e")
        }

        // The callback also receives the SignInPlayer protocol itself, so the caller can read
        // response fields beyond the mapped result.
        protocol.request { signInPlayer ->
            val resultAPI = signInPlayer.response.toResultAPI()
            callback(resultAPI, signInPlayer, playerInfo)
        }
    }

    /**
     * Signs in without an existing player session: no Authorization header is set, and the
     * optional reCAPTCHA token is added as a parameter. The player info handed to the callback is
     * read from the server response rather than supplied by the caller.
     */
    internal fun signIn(
        recaptchaToken: String?,
        callback: (
            result: ResultAPI,
            signIn: SignIn?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        val protocol = Protocol<SignIn>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Same agreement parsing as signInPlayer: blank or malformed stored data becomes a null
        // array, is logged, and is then sent as JSON null.
        var agreementJSONArray: JSONArray? = null
        try {
            if (agreement.isNullOrBlank().not()) {
                agreementJSONArray = JSONArray(agreement)
            }
        } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
        }

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
            protocol.setParam(KEY_recaptcha_token, recaptchaToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] agreement Exception: $e")
        }

        protocol.request { signIn ->
            val response = signIn.response
            callback(response.toResultAPI(), signIn, response.playerInfo)
        }
    }

    /**
     * Signs out the player stored in Property under PLAYER_INFO_SERIALIZE, not one passed in by
     * the caller.
     */
    internal fun signOut(
        callback: (
            result: ResultAPI,
            signOut: SignOut?
        ) -> Unit
    ) {
        val protocol = Protocol<SignOut>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val playerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        // When there is no deserializable player, or the player token is empty, there is nothing
        // to authorize. The callback fires at once with -9 AuthV4InvalidSession and a null
        // SignOut, and no request is sent. Each branch returns right after its callback, so the
        // callback runs only once.
        if (playerInfo == null) {
            LoggerImpl.d("[AuthV4Network] signOut, playerInfo is null")
            callback(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4InvalidSession,
                    "playerInfo is null"
                ), null
            )
            return
        }
        if (playerInfo.playerToken.isEmpty()) {
            LoggerImpl.d("[AuthV4Network] signOut, playerToken is empty")
            callback(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4InvalidSession,
                    "playerToken is empty"
                ), null
            )
            return
        }

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] signOut Exception: $e")
        }

        protocol.request { signOut ->
            callback(signOut.response.toResultAPI(), signOut)
        }
    }

    /**
     * Links an identity-provider account (provider.idpType and provider.userId) to the given
     * player, authorized by the player's token.
     */
    internal fun connect(
        playerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (
            result: ResultAPI,
            connect: Connect?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        // The request is sent with the blocking protocol.request() inside the block handed to
        // launch. The callback is invoked from within that block, not from a protocol callback.
        CoroutineScope(ioDispatcher).launch {
            val protocol = Protocol<Connect>()
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
                protocol.setParam(KEY_idp_id, provider.idpType.value)
                protocol.setParam(KEY_idp_user_id, provider.userId)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] connect Exception: $e")
            }
            // The blocking request makes the IO thread wait here until the reply or failure
            // arrives. The callback then runs on that same thread with the playerInfo that was
            // passed in.
            val connect = protocol.request()
            callback(connect.response.toResultAPI(), connect, playerInfo)
        }
    }

    /**
     * Signs in through an identity provider, using the provider's type and user id plus the
     * caller's player string. No Authorization header is set, and the resulting player info is
     * read from the response.
     */
    internal fun signInIdp(
        provider: AuthV4ProviderAdapter,
        player: String,
        callback: (
            result: ResultAPI,
            signInIdp: SignInIdp?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        // Like connect, this uses the blocking protocol.request() inside the block passed to
        // launch, and calls back from there.
        CoroutineScope(ioDispatcher).launch {
            val protocol = Protocol<SignInIdp>()
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
                protocol.setParam(KEY_idp_id, provider.idpType.value)
                protocol.setParam(KEY_idp_user_id, provider.userId)
                protocol.setParam(KEY_player, player)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
            }
            val signInIdp = protocol.request()
            val response = signInIdp.response
            callback(response.toResultAPI(), signInIdp, response.playerInfo)
        }
    }

    /**
     * Links a custom auth key to an existing player. Unlike connect, it sends
     * ConfigurationImpl.hiveCountry rather than the device country. The callback also receives the
     * provider name that the response carries.
     */
    internal fun customAuthConnect(
        playerInfo: AuthV4.PlayerInfo,
        authKey: String,
        callback: (
            result: ResultAPI,
            connect: CustomAuthConnect?,
            playerInfo: AuthV4.PlayerInfo?,
            providerName: String?
        ) -> Unit
    ) {
        val protocol = Protocol<CustomAuthConnect>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_custom_auth_key, authKey)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthConnect Exception: $e")
        }

        protocol.request { connect ->
            val response = connect.response
            callback(response.toResultAPI(), connect, response.playerInfo, response.providerName)
        }
    }

    /**
     * Signs in with a custom auth key and the stored agreement data, as signIn does. The callback
     * carries the response's player info and provider name.
     */
    internal fun customAuthSignInIdp(
        authKey: String,
        player: String,
        callback: (
            result: ResultAPI,
            signInIdp: CustomAuthSignInIdp?,
            playerInfo: AuthV4.PlayerInfo?,
            providerName: String?
        ) -> Unit
    ) {
        val protocol = Protocol<CustomAuthSignInIdp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreementJSONArray: JSONArray? = null
        try {
            if (agreement.isNullOrBlank().not()) {
                agreementJSONArray = JSONArray(agreement)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_custom_auth_key, authKey)
            protocol.setParam(
                KEY_agreement,
                agreementJSONArray ?: JSONObject.NULL
            )
            protocol.setParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthSignIn Exception: $e")
        }

        protocol.request { signInIdp ->
            val response = signInIdp.response
            callback(response.toResultAPI(), signInIdp, response.playerInfo, response.providerName)
        }
    }

    /**
     * Removes a provider link from the player. The provider's name, user id and app id come from
     * providerInfo; the player id and token come from playerInfo.
     */
    internal fun disconnect(
        playerInfo: AuthV4.PlayerInfo,
        providerInfo: AuthV4.ProviderInfo,
        callback: (
            result: ResultAPI,
            disconnect: Disconnect?
        ) -> Unit
    ) {
        val protocol = Protocol<Disconnect>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_idp_id, providerInfo.providerName)
            protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_idp_appid, providerInfo.providerAppId)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] disconnect Exception: $e")
        }

        protocol.request { disconnect ->
            callback(disconnect.response.toResultAPI(), disconnect)
        }
    }

    /**
     * Resolves a conflict between the current player and a second player that is tied to the same
     * provider account.
     */
    internal fun selectIdp(
        playerInfo: AuthV4.PlayerInfo,
        conflictPlayer: AuthV4.PlayerInfo,
        providerInfo: AuthV4.ProviderInfo,
        callback: (
            result: ResultAPI,
            selectIdp: SelectIdp?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        val protocol = Protocol<SelectIdp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_idp_id, providerInfo.providerName)
            protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            // The conflicting player the user selects
            val selectedPlayer = JSONObject()
            // The nested player object pairs conflictPlayer's id with providerInfo's name and user
            // id, while the top-level player_id and Authorization still belong to playerInfo. For
            // example, current player 100 and conflictPlayer 200 give player_id 100 and
            // player.player_id 200.
            selectedPlayer.put(KEY_player_id, conflictPlayer.playerId)
            selectedPlayer.put(KEY_idp_id, providerInfo.providerName)
            selectedPlayer.put(KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(KEY_player, selectedPlayer)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] selectIdp Exception: $e")
        }

        // The callback returns the playerInfo passed in, not player data from the response.
        protocol.request { selectIdp ->
            callback(selectIdp.response.toResultAPI(), selectIdp, playerInfo)
        }
    }

    /**
     * Fetches a policy of the given policyType for the player, authorized by the player token.
     */
    internal fun getPolicy(
        playerInfo: AuthV4.PlayerInfo,
        policyType: String,
        callback: (
            result: ResultAPI,
            getPolicy: GetPolicy?
        ) -> Unit
    ) {
        val protocol = Protocol<GetPolicy>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_policy_type, policyType)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getPolicy Exception: $e")
        }

        protocol.request { getPolicy ->
            callback(getPolicy.response.toResultAPI(), getPolicy)
        }
    }

    /**
     * Sends a provider user id, token and player string, and reports the response's idp token,
     * token value, target key and player info. Unlike most builders here, it takes sdk_version
     * from Configuration.sdkVersion and puts the language under KEY_gameLanguage rather than
     * KEY_game_language.
     */
    internal fun getAuthIdp(
        idpType: AuthV4.ProviderType,
        userId: String,
        token: String,
        player: String,
        callback: (
            result: ResultAPI,
            idpToken: Long?,
            idpTokenValue: String?,
            targetKey: String?,
            playerInfo: AuthV4.PlayerInfo?
        ) -> Unit
    ) {
        val protocol = Protocol<GetAuthIdp>()

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_idp_user_id, userId)
            protocol.setParam(KEY_idp_id, AuthV4.ProviderType.SIGNIN_APPLE.value)
            protocol.setParam(KEY_idp_token, token)
            protocol.setParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdp Exception: $e")
        }

        protocol.request { getAuthIdp ->
            val response = getAuthIdp.response
            callback(
                response.toResultAPI(),
                response.idpToken,
                response.idpTokenValue,
                response.targetKey,
                response.playerInfo
            )
        }
    }

    /**
     * Requests against the profile API; each member follows the same build, send and map pattern
     * as the outer object.
     */
    object ProfileApi {
        /**
         * Looks up profiles for several players in one request; the callback receives the profile
         * list from the response.
         */
        internal fun getPlayer(
            playerIdList: ArrayList<Long>,
            callback: (
                result: ResultAPI,
                multiProfileInfoList: ArrayList<AuthV4.ProfileInfo>?
            ) -> Unit
        ) {
            val protocol = Protocol<GetPlayer>()

            // The player ids are copied into a JSONArray that is sent as the single player_id
            // parameter; an empty input list sends an empty array.
            val player_id_list = JSONArray()
            try {
                for (playerId in playerIdList) {
                    player_id_list.put(playerId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_player_id, player_id_list)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] getPlayer Exception: $e")
            }

            protocol.request { getPlayer ->
                val response = getPlayer.response
                callback(response.toResultAPI(), response.profileInfoList)
            }
        }

        /**
         * Updates the player's profile name and its image, given as a URL, for the given provider
         * name.
         */
        internal fun upload(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageUrl: String,
            profileName: String,
            callback: (
                result: ResultAPI,
                upload: Upload?
            ) -> Unit
        ) {
            val protocol = Protocol<Upload>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_id, providerName)
                protocol.setParam(KEY_profile_img, profileImageUrl)
                protocol.setParam(KEY_profile_name, profileName)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] upload Exception: $e")
            }

            protocol.request { upload ->
                callback(upload.response.toResultAPI(), upload)
            }
        }

        /**
         * Works like upload, but the image is sent as raw bytes encoded to Base64 instead of as a
         * URL.
         */
        internal fun uploadFile(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageData: ByteArray,
            profileName: String,
            callback: (
                result: ResultAPI,
                uploadFile: UploadFile?
            ) -> Unit
        ) {
            val protocol = Protocol<UploadFile>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // Base64.CRLF makes android.util.Base64 end each wrapped output line with CR LF
            // instead of LF alone; the encoded string goes into image_data.
            val encodeBase64 = Base64.encodeToString(profileImageData, Base64.CRLF)

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_id, providerName)
                protocol.setParam(KEY_image_data, encodeBase64)
                protocol.setParam(KEY_profile_name, profileName)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] uploadFile Exception: $e")
            }

            protocol.request { uploadFile ->
                callback(uploadFile.response.toResultAPI(), uploadFile)
            }
        }
    }

    /**
     * Holds one nullable CountDownLatch shared across the process; it starts null, and whoever
     * assigns it decides its count.
     */
    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Provisioning requests used around start-up and the terms flows; most of them wait and return
     * their result directly instead of taking a callback.
     */
    object Provision {
        /**
         * Only builds the AddDownload request and returns it unsent, so the caller decides when
         * and how to call request on it.
         */
        internal fun addDownload(): Protocol<AddDownload> {
            val protocol = Protocol<AddDownload>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrer = AnalyticsReferrerSender.referrer
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                // Both app_version and app_version_display carry Android.appVersion.
                protocol.setParam(KEY_app_version, Android.appVersion)
                protocol.setParam(KEY_app_version_display, Android.appVersion)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_language, Android.language)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_referrer, referrer)
                // The module_version object lists the SDK version, interface version, build time
                // and track. The same object is then handed to
                // ModuleChecker.includeJsonDataHiveModuleVersionInfo to add further entries before
                // it is set as a parameter.
                val moduleVersion = JSONObject()
                moduleVersion.put(KEY_hivev4, Const.HIVE_SDK_VERSION)
                moduleVersion.put(KEY_interface_version, Configuration.interfaceVersion)
                moduleVersion.put(KEY_build_time, Configuration.sdkBuildTime)
                moduleVersion.put(KEY_track, Configuration.trackVersion)
                ModuleChecker.includeJsonDataHiveModuleVersionInfo(moduleVersion)
                protocol.setParam(KEY_module_version, moduleVersion)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addDownload Exception: $e")
            }
            return protocol
        }

        /**
         * Sends device and download as explicit JSON null, together with the stored agreement data
         * and the theme in lower case. It waits on the blocking request and returns only the
         * mapped result; the AddSetInfo response itself is not kept.
         */
        internal suspend fun addSetInfo(playerInfo: AuthV4.PlayerInfo): ResultAPI {
            val protocol = Protocol<AddSetInfo>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreementJSONArray: JSONArray? = null
            try {
                if (agreement.isNullOrBlank().not()) {
                    agreementJSONArray = JSONArray(agreement)
                }
            } catch (e: Exception) {
                LoggerImpl.w("agreed data parse exception: $e")
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_device, JSONObject.NULL)
                protocol.setParam(KEY_download, JSONObject.NULL)
                protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addSetInfo Exception: $e")
            }
            return protocol.request().response.toResultAPI()
        }

        /**
         * Sends the agreement data with the player's id and token. It returns the mapped result
         * together with the AgreementDetermineBasePlayer protocol, so the caller can read the
         * response.
         */
        internal suspend fun agreementDetermineBasePlayer(
            playerInfo: AuthV4.PlayerInfo
        ): Pair<ResultAPI, AgreementDetermineBasePlayer> {
            val protocol = Protocol<AgreementDetermineBasePlayer>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreementJSONArray: JSONArray? = null
            try {
                if (agreement.isNullOrBlank().not()) {
                    agreementJSONArray = JSONArray(agreement)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer agreed data parse exception: $e")
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer Exception: $e")
            }
            val basePlayer = protocol.request()
            val resultAPI = basePlayer.response.toResultAPI()
            return Pair(resultAPI, basePlayer)
        }

        /**
         * Fetches the agreement state. On success it also extracts any maintenance entries that
         * the response carries.
         */
        internal suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetAgreement>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreementJSONArray: JSONArray? = null
            try {
                if (agreement.isNullOrBlank().not()) {
                    agreementJSONArray = JSONArray(agreement)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement agreed data parse exception: $e")
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                // is_exist_mdn is true only when internalGetMobileDeviceNumber returns a non-blank
                // value. The mdn parameter itself is read separately from
                // Android.mobileDeviceNumber.
                protocol.setParam(KEY_is_exist_mdn, Android.internalGetMobileDeviceNumber().isNullOrBlank().not())
                protocol.setParam(KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement Exception: $e")
            }
            val getAgreement = protocol.request()
            var resultAPI = getAgreement.response.toResultAPI()
            var maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // Maintenance entries are parsed only for a successful result. A parse failure turns
            // the result into -8 AuthV4InvalidResponseData, with the full response logged through
            // wL and a shorter line through wR. The list stays empty when the call failed or the
            // array is absent.
            if (resultAPI.isSuccess()) {
                try {
                    val maintenanceInfoJsonArray = getAgreement.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJsonArray != null) {
                        maintenanceInfoList = getAgreement.response.getMaintenanceInfoList(maintenanceInfoJsonArray)
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] getAgreement response Exception: $e, \n${getAgreement.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("[AuthV4Network] getAgreement response Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetAgreement data: $message")
                }
            }
            return Triple(resultAPI, getAgreement, maintenanceInfoList)
        }

        /**
         * Sends only the app id, the local-time timestamp, the timezone offset and the
         * certification key. It returns the mapped result, the protocol and any maintenance
         * entries, parsed as in getAgreement.
         */
        internal suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetBlockedCountry>()
            Property.INSTANCE.getValue(AuthV4Keys.DID)
            val currentTimeMillis = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // Local time in milliseconds
            val timestamp = currentTimeMillis + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                // Both values are converted from milliseconds to whole seconds. For an offset of
                // 32,400,000 ms and a currentTimeMillis of 1,700,000,000,000, this sends timestamp
                // 1,700,032,400 and timezone_offset 32400.
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }
            val blockedCountry = protocol.request()
            var resultAPI = blockedCountry.response.toResultAPI()
            var maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // Same success-only parsing and -8 AuthV4InvalidResponseData fallback as getAgreement.
            if (resultAPI.isSuccess()) {
                try {
                    val maintenanceInfoJSONArray = blockedCountry.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = blockedCountry.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetBlockedCountry Exception: $e, \n${blockedCountry.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("ResponseProvisionGetBlockedCountry Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetBlockedCountry data: $message")
                }
            }
            return Triple(resultAPI, blockedCountry, maintenanceInfoList)
        }

        /**
         * Callback form of the maintenance check. It sends app, device, language and server
         * identifiers along with the same second-based timestamp and offset as getBlockedCountry.
         */
        internal fun getMaintenance(
            callback: (
                result: ResultAPI,
                getMaintenance: GetMaintenance?,
                maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
            ) -> Unit
        ) {
            val protocol = Protocol<GetMaintenance>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val currentTimeMillis = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_app_version, Android.appVersion)
                protocol.setParam(KEY_app_version_display, Android.appVersion)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_language, Android.language)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }

            protocol.request { getMaintenance ->
                val response = getMaintenance.response
                val resultAPI = response.toResultAPI()
                var maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
                val maintenanceInfoJSONArray = response.maintenanceInfoJSONArray
                // The list is filled only when the result is success and the response has a
                // maintenance array. Otherwise the callback still runs, with an empty list.
                if (resultAPI.isSuccess() && maintenanceInfoJSONArray != null) {
                    maintenanceInfoList = response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                }
                callback(resultAPI, getMaintenance, maintenanceInfoList)
            }
        }

        /**
         * Callback wrapper around the suspend getMetadataInitInteraction below. It launches on
         * ioDispatcher, drops the maintenance list, and calls back on that IO thread.
         */
        fun getMetadataInitInteraction(
            forceReload: Boolean = false,
            callback: (
                result: ResultAPI,
                metadataInitInteraction: MetadataInitInteraction?
            ) -> Unit
        ) {
            CoroutineScope(ioDispatcher).launch {
                val (resultAPI, metadataInitInteraction, _) = getMetadataInitInteraction(forceReload)
                callback(resultAPI, metadataInitInteraction)
            }
        }

        /**
         * Fetches the init metadata. On success, the response data is stored in Property under
         * OFFLINE_PROVISION_METADATA, flushed with writeProperties, and set as
         * Configuration.metaData, so a later offline call can replay it.
         */
        internal suspend fun getMetadataInitInteraction(
            forceReload: Boolean = false
        ): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<MetadataInitInteraction>()
            val currentTimeMillis = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_app_version, Android.appVersion)
                protocol.setParam(KEY_app_version_display, Android.appVersion)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_country, Android.country)
                protocol.setParam(KEY_device_country, Android.country)
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                // The game language here comes from Configuration.gameLanguage, while most other
                // builders use ConfigurationImpl.hiveLanguage.
                protocol.setParam(KEY_game_language, Configuration.gameLanguage)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }
            val interaction = protocol.request()
            var resultAPI = interaction.response.toResultAPI()
            var maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // The cached copy is used only when three things hold: the request failed with
            // NotConnected, offline mode is on, and forceReload is false. With forceReload true, a
            // NotConnected failure is returned as is. If no cache is stored, or it is not valid
            // JSON, runCatching leaves the failure result unchanged.
            if (interaction.response.result.code == Result.Code.NotConnected
                && Configuration.isOfflineMode && !forceReload
            ) {
                // Offline: fall back to the last cached metadata
                runCatching {
                    Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_PROVISION_METADATA)?.let {
                        val offlineData = JSONObject(it)
                        LoggerImpl.d("[AuthV4Network] getMetadataInitInteraction Activate Offline Mode.")
                        // The result is reset to a default ResultAPI and the cached JSON replaces
                        // the response data. The success path below then handles it as though it
                        // came from the server.
                        resultAPI = ResultAPI()
                        interaction.response.setData(offlineData)
                    }
                }
            }
            // This path runs for both a live reply and an offline replay. Whenever the response
            // has a data object, that object is written back to the cache and becomes
            // Configuration.metaData.
            if (resultAPI.isSuccess()) {
                try {
                    val maintenanceInfoJSONArray = interaction.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = interaction.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    }
                    val dataJSONObject = interaction.response.dataJSONObject
                    if (dataJSONObject != null) {
                        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_PROVISION_METADATA, dataJSONObject.toString())
                        Property.INSTANCE.writeProperties()
                        Configuration.metaData = dataJSONObject
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${interaction.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("ResponseProvisionGetMetaData maintenance Exception: $e")
                    // A parse failure here replaces even a replayed success with -8
                    // AuthV4InvalidResponseData; any maintenance entries read so far are still
                    // returned in the list.
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetMetaData data: $message")
                }
            }
            return Triple(resultAPI, interaction, maintenanceInfoList)
        }

        /**
         * Sends the full device and install profile in one call, and returns the mapped result,
         * the protocol and any maintenance entries. Its offline fallback mirrors
         * getMetadataInitInteraction, but it has no forceReload switch and does not touch
         * Configuration.metaData.
         */
        internal suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val protocol = Protocol<Integration>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osVersionCode = Android.getOSVersionCode()
            // The flag is stored as a string, and a missing value defaults to "false".
            // String.toBoolean is true only for "true", ignoring case, so any other value counts
            // as not sent, and the agreement is then included.
            val isAgreementSentBeforeLogin =
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()

            // Agreement data is sent here only if it was not sent before login
            var agreementJSONArray: JSONArray? = null
            if (!isAgreementSentBeforeLogin) {
                val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    if (agreement.isNullOrBlank().not()) {
                        agreementJSONArray = JSONArray(agreement)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("agreed data parse exception: $e")
                    agreementJSONArray = null
                }
            }

            val referrer = AnalyticsReferrerSender.referrer
            val downloadJSONObject = JSONObject()
            var download: JSONObject? = downloadJSONObject
            // The download object is filled only when AuthV4Verifier.checkDownload(false) returns
            // true. Otherwise, or if filling it throws, download becomes null and the request
            // carries JSON null in its place.
            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    downloadJSONObject.put(KEY_referrer, referrer)
                    downloadJSONObject.put(KEY_is_hack, AuthV4Verifier.isRooting)
                    downloadJSONObject.put(KEY_emulator, AuthV4Verifier.emulator)
                    val moduleVersion = JSONObject()
                    moduleVersion.put(KEY_hivev4, Const.HIVE_SDK_VERSION)
                    moduleVersion.put(KEY_interface_version, Configuration.interfaceVersion)
                    moduleVersion.put(KEY_build_time, Configuration.sdkBuildTime)
                    moduleVersion.put(KEY_track, Configuration.trackVersion)
                    ModuleChecker.includeJsonDataHiveModuleVersionInfo(moduleVersion)
                    downloadJSONObject.put(KEY_module_version, moduleVersion)
                } catch (e: Exception) {
                    e.printStackTrace()
                    download = null
                }
            } else {
                download = null
            }

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_app_version, Android.appVersion)
                protocol.setParam(KEY_app_version_display, Android.appVersion)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_os, Platform.platform)
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                // An OS version code of 0 is sent as JSON null instead of the number.
                protocol.setParam(KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)
                protocol.setParam(KEY_device_model, Android.deviceModel)
                protocol.setParam(KEY_advertising_id, Android.advertisingId)
                protocol.setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                protocol.setParam(KEY_android_id, Android.androidId)
                protocol.setParam(KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
                protocol.setParam(KEY_download, download ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] integration Exception: $e")
            }
            val integration = protocol.request()
            var resultAPI = integration.response.toResultAPI()
            var maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // Same offline replay as getMetadataInitInteraction, read from
            // OFFLINE_PROVISION_INTEGRATION_DATA. It is taken whenever the request failed with
            // NotConnected while offline mode is on.
            if (integration.response.result.code == Result.Code.NotConnected
                && Configuration.isOfflineMode
            ) {
                // Offline: fall back to the last cached integration data
                runCatching {
                    Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_PROVISION_INTEGRATION_DATA)?.let {
                        val offlineData = JSONObject(it)
                        LoggerImpl.d("[AuthV4Network] integration Activate Offline Mode.")
                        resultAPI = ResultAPI()
                        integration.response.setData(offlineData)
                    }
                }
            }
            if (resultAPI.isSuccess()) {
                try {
                    val maintenanceInfoJSONArray = integration.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = integration.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    }
                    val dataJSONObject = integration.response.dataJSONObject
                    if (dataJSONObject != null) {
                        // This uses a separate key from the metadata cache, so the two offline
                        // copies never overwrite each other.
                        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_PROVISION_INTEGRATION_DATA, dataJSONObject.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] integration response Exception: $e, \n${integration.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("[AuthV4Network] integration response Exception: $e")
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid integration data: $message")
                }
            }
            return Triple(resultAPI, integration, maintenanceInfoList)
        }

        /**
         * Reports a settle-bill notice at most once successfully per notice type per process. It
         * returns a default ResultAPI without any request when noticeType is outside 1..4 or has
         * already succeeded. Because it calls the blocking request, it must run on a thread that
         * may wait.
         */
        internal fun noticePopupSettleBill(noticeType: Int): ResultAPI {
            if (noticeType !in 1..4) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, out of range value(noticeType:$noticeType")
                return ResultAPI()
            }
            // getValue throws when a key is missing; the range check above guarantees the key is
            // one of the four the map was created with.
            if (noticePopupSettleBillReqResult.getValue(noticeType)) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, already requested(noticeType:$noticeType")
                return ResultAPI()
            }
            val protocol = Protocol<NoticePopupSettleBill>()
            // retryNetwork is disabled for this request only; other Protocol instances are
            // unaffected.
            protocol.retryNetwork = false
            val playerInfo = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            // When no DID is stored, whether null or empty, the string "0" is sent; likewise,
            // player_id is 0 when no player info is stored.
            val did = if (Property.INSTANCE.getValue(AuthV4Keys.DID).isNullOrEmpty()) "0"
            else Property.INSTANCE.getValue(AuthV4Keys.DID)
            val currentTimeMillis = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                if (playerInfo == null) {
                    protocol.setParam(KEY_player_id, 0)
                } else {
                    protocol.setParam(KEY_player_id, playerInfo.playerId)
                }
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_notice_type, noticeType)
                protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(KEY_interface_version, Configuration.interfaceVersion)
                protocol.setParam(KEY_app_version, Android.appVersion)
                protocol.setParam(KEY_app_version_display, Android.appVersion)
                protocol.setParam(KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_analytics_id, Configuration.analyticsId)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] noticePopupSettleBill Exception: $e")
            }
            val resultAPI = protocol.request().response.toResultAPI()
            // Only a success marks the type as done, so a failed report is attempted again on the
            // next call for the same type.
            if (resultAPI.isSuccess()) {
                noticePopupSettleBillReqResult[noticeType] = true
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, noticeType($noticeType) set true")
            }
            return resultAPI
        }
    }

    /**
     * Shared implementation behind the two public overloads. The provider id, user id and custom
     * auth key are each added only when non-null and not blank, so a null or blank argument leaves
     * its key out of the request.
     */
    private fun isGamerId(
        registeredProvider: String?,
        userId: String?,
        authKey: String?,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            idpUserId: String?,
            targetKey: String?
        ) -> Unit
    ) {
        val protocol = Protocol<IsGamerId>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)

            if (registeredProvider.isNullOrBlank().not())
                protocol.setParam(KEY_idp_id, registeredProvider)

            if (userId.isNullOrBlank().not())
                protocol.setParam(KEY_idp_user_id, userId)

            if (authKey.isNullOrBlank().not())
                protocol.setParam(KEY_custom_auth_key, authKey)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] isGamerId Exception: $e")
        }

        // The callback receives the gamer-id flag, the provider user id and the target key exactly
        // as the response reports them.
        protocol.request { isGamerId ->
            val response = isGamerId.response
            callback(response.toResultAPI(), response.isGamerId, response.idpUserId, response.targetKey)
        }
    }

    /**
     * Provider form: sends the provider's type value and user id, with no custom auth key.
     */
    internal fun isGamerId(
        provider: AuthV4ProviderAdapter,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            idpUserId: String?,
            targetKey: String?
        ) -> Unit
    ) {
        isGamerId(
            provider.idpType.value,
            provider.userId,
            null,
            callback
        )
    }

    /**
     * Custom-auth form: sends only the auth key, with no provider id or user id.
     */
    internal fun isGamerId(
        authKey: String,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            idpUserId: String?,
            targetKey: String?
        ) -> Unit
    ) {
        isGamerId(
            null,
            null,
            authKey,
            callback
        )
    }

    /**
     * Deletes the player, taking the app id from Configuration and the DID from playerInfo.
     * Parameters are set outside any try block, so an exception from setParam reaches the caller
     * and no request is sent.
     */
    internal fun playerDelete(
        playerInfo: AuthV4.PlayerInfo,
        callback: (
            result: ResultAPI,
            playerDelete: PlayerDelete?
        ) -> Unit
    ) {
        val protocol = Protocol<PlayerDelete>()

        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_did, playerInfo.did)
        protocol.setParam(KEY_player_id, playerInfo.playerId)
        protocol.setHeader(KEY_Authorization, playerInfo.playerToken)

        protocol.request { playerDelete ->
            callback(playerDelete.response.toResultAPI(), playerDelete)
        }
    }

    /**
     * Asks for provider uid values for the given providerUserIds string, sent as one idp_user_id
     * parameter. The callback receives the response's idpUid map of string keys to Long values.
     */
    internal fun getIdpUid(
        playerInfo: AuthV4.PlayerInfo,
        providerType: AuthV4.ProviderType,
        providerUserIds: String,
        callback: (
            result: ResultAPI,
            getIdpUid: GetIdpUid?,
            idpUid: HashMap<String, Long>?
        ) -> Unit
    ) {
        val protocol = Protocol<GetIdpUid>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_idp_id, providerType.value)
            protocol.setParam(KEY_idp_user_id, providerUserIds)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getIdpUid Exception: $e")
        }

        protocol.request { getIdpUid ->
            val response = getIdpUid.response
            callback(response.toResultAPI(), getIdpUid, response.idpUid)
        }
    }

    /**
     * Exchanges an authorization code for an idp token; a null redirectUri is passed straight to
     * setParam. The callback receives the response's idp token and idp id.
     */
    fun getAuthIdpToken(
        idpType: AuthV4.ProviderType,
        code: String,
        redirectUri: String?,
        callback: (
            result: ResultAPI,
            idpToken: String?,
            idpId: String?
        ) -> Unit
    ) {
        val protocol = Protocol<AuthIdpToken>()

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            protocol.setParam(KEY_idp_code, code)
            protocol.setParam(KEY_idp_id, idpType.value)
            protocol.setParam(KEY_redirect_uri, redirectUri)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdpToken Exception: $e")
        }

        protocol.request { getAuthIdpToken ->
            val response = getAuthIdpToken.response
            callback(response.toResultAPI(), response.idpToken, response.idpId)
        }
    }

    /**
     * Builds a POST body for a web view instead of sending a request. putCI is applied first to
     * the new JSONObject, and the fields below are then added to that same object.
     */
    internal fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        return JSONObject().putCI().apply {
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            put(KEY_appid, ConfigurationImpl.appId)
            put(KEY_did, did)
            put(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            put(KEY_os_version, Android.getOSVersion())
            // Unlike the request builders, os here is the fixed string "A" rather than
            // Platform.platform.
            put(KEY_os, "A")
            put(KEY_device_model, Android.deviceModel)
            put(KEY_hive_country, ConfigurationImpl.hiveCountry)
            put(KEY_game_language, ConfigurationImpl.hiveLanguage)
            // idp_user_id is included only when idpUserId contains non-whitespace text, while
            // signature is always added.
            if (idpUserId.isNotBlank())
                put(KEY_idp_user_id, idpUserId)
            put(KEY_signature, signature)
        }
    }

    /**
     * Checks the blacklist for the device, and also for the player when one is given; with a null
     * playerInfo, neither player_id nor Authorization is sent. The callback also receives the
     * blacklist details that getBlacklistData builds from the response.
     */
    internal fun blacklist(
        playerInfo: AuthV4.PlayerInfo?,
        callback: (
            result: ResultAPI,
            blacklist: Blacklist?,
            maintenanceData: AuthV4.AuthV4MaintenanceInfo?
        ) -> Unit
    ) {
        val protocol = Protocol<Blacklist>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            if (playerInfo != null) {
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] blacklist Exception: $e")
        }

        protocol.request { blacklist ->
            val response = blacklist.response
            callback(response.toResultAPI(), blacklist, response.getBlacklistData())
        }
    }

    /**
     * Fetches the identity providers offered to this app. It returns the mapped result, the
     * protocol, and the providers that could be recognized.
     */
    internal suspend fun idp(): Triple<
            ResultAPI,
            Idp, @ParameterName("idpContent") ArrayList<AuthV4.ProviderType>
            > {
        val protocol = Protocol<Idp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreementJSONArray: JSONArray? = null
        try {
            if (agreement.isNullOrBlank().not()) {
                agreementJSONArray = JSONArray(agreement)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, Const.HIVE_SDK_VERSION)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_country, Android.country)
            protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

            protocol.setParam(KEY_agreement, agreementJSONArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] idp Exception: $e")
        }

        val idp = protocol.request()
        val idpContent = ArrayList<AuthV4.ProviderType>()
        // The list is built only when response.isSuccess is true. Each element's "idp_id" string
        // is looked up with getProviderType, and unknown ids are dropped; elements that are not
        // objects or lack idp_id are logged and skipped. For example, three elements, one without
        // idp_id and two with known ids, yield a list of two.
        if (idp.response.isSuccess) {
            val idpList = idp.response.data
            idpList?.let {
                for (idx in 0 until it.length()) {
                    try {
                        val idpId = idpList.getJSONObject(idx).getString("idp_id")
                        AuthV4.ProviderType.getProviderType(idpId)?.let { providerType ->
                            idpContent.add(providerType)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : $idpList")
                    }
                }
            }
        }
        return Triple(idp.response.toResultAPI(), idp, idpContent)
    }

    /**
     * These four extensions give each response family the same code mapping, so one change to the
     * private toResultAPI below affects auth, provision, profile and membership results alike.
     */
    internal fun com.galvivo.protocol.authv4.AuthV4.AuthV4Response.toResultAPI(): ResultAPI =
        toResultAPI(result, resultCode, resultMsg)

    internal fun com.galvivo.protocol.provision.Provision.ProvisionResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, resultCode, resultMsg)

    internal fun com.galvivo.protocol.profileapi.ProfileApi.ProfileApiResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, resultCode, resultMsg)

    internal fun Membership.MembershipResponse.toResultAPI(): ResultAPI =
        toResultAPI(result, resultCode, resultMsg)

    /**
     * Maps the client-side result and the server result code to a ResultAPI.
     * The server result code is grouped by its thousands digit.
     */
    private fun toResultAPI(coreResult: Result,
                            resultCode: Int,
                            resultMsg: String?): ResultAPI {
        // A client-side failure (coreResult.isFailure) takes priority over any server code: it
        // becomes -5 AuthV4NetworkError with the core message, and resultCode is ignored.
        return when {
            coreResult.isFailure -> {
                ResultAPI(
                    -5,
                    ResultAPI.Code.AuthV4NetworkError,
                    coreResult.message
                )
            }

            else -> {
                // Integer division picks the group. For example, 2100 / 1000 = 2, so 2100 maps to
                // 0 RealNameVerification; 5123 / 1000 = 5 has no branch and falls to the last else
                // as -8 AuthV4ServerResponseError. Kotlin division truncates toward zero, so a
                // negative code such as -5 lands in group 0, where only exactly 0 is a success.
                when (resultCode / 1000) {
                    0 -> {
                        when (resultCode) {
                            0 -> {
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.Success,
                                    resultMsg
                                )
                            }

                            else -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ServerResponseError,
                                    resultMsg
                                )
                            }
                        }
                    }

                    // In group 1, 1002 is a conflict (-11) and 1006 is a guest sign-out refusal
                    // (-8). Every other 1xxx code, such as 1001, is reported as
                    // AuthV4AlreadyAuthorized with code 20.
                    1 -> {
                        when (resultCode) {
                            1002 -> {
                                ResultAPI(
                                    -11,
                                    ResultAPI.Code.AuthV4ConflictPlayer,
                                    resultMsg
                                )
                            }

                            1006 -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4SignOutNotAllowGuestLogout,
                                    resultMsg
                                )
                            }

                            else -> {
                                ResultAPI(
                                    20,
                                    ResultAPI.Code.AuthV4AlreadyAuthorized,
                                    resultMsg
                                )
                            }
                        }
                    }

                    // Three 2xxx codes map to result code 0, each with a different Code value. Any
                    // other 2xxx code, such as 2001, becomes -12 AuthV4UserInBlacklist.
                    2 -> {
                        when (resultCode) {
                            2004 -> {
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.Success,
                                    resultMsg
                                )
                            }

                            2100 -> {
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.RealNameVerification,
                                    resultMsg
                                )
                            }

                            2300 -> {
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.RefundUser,
                                    resultMsg
                                )
                            }

                            else -> {
                                ResultAPI(
                                    -12,
                                    ResultAPI.Code.AuthV4UserInBlacklist,
                                    resultMsg
                                )
                            }
                        }
                    }

                    // Every 3xxx code is a plain server error, with no special cases.
                    3 -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            resultMsg
                        )
                    }

                    4 -> {
                        when (resultCode) {
                            4002 -> {
                                ResultAPI(
                                    -1,
                                    ResultAPI.Code.AuthV4InvalidCertification,
                                    resultMsg
                                )
                            }

                            else -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ServerResponseError,
                                    resultMsg
                                )
                            }
                        }
                    }

                    6 -> {
                        when (resultCode) {
                            // For 6003, the message is the fixed text "6003" and the server's
                            // resultMsg is dropped.
                            6003 -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ServiceShutdown,
                                    "6003"
                                )
                            }

                            else -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ServerResponseError,
                                    resultMsg
                                )
                            }
                        }
                    }

                    // Every 7xxx code becomes -9 AuthV4InvalidSession, the same result that
                    // signOut builds locally when no player token exists.
                    7 -> {
                        ResultAPI(
                            -9,
                            ResultAPI.Code.AuthV4InvalidSession,
                            resultMsg
                        )
                    }

                    8 -> {
                        when (resultCode) {
                            // 8005 is the only 8xxx code treated as success; the rest of group 8
                            // is a server error.
                            8005 -> {
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.Success,
                                    resultMsg
                                )
                            }

                            else -> {
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ServerResponseError,
                                    resultMsg
                                )
                            }
                        }
                    }

                    else -> {
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4ServerResponseError,
                            resultMsg
                        )
                    }
                }
            }
        }
    }

    /**
     * Converts the maintenance array into model objects. Elements that are not JSON objects are
     * skipped. Missing fields take org.json's opt defaults (0 for numbers, an empty string for
     * text), and an action value that matches no type becomes DONE.
     */
    internal fun com.galvivo.protocol.provision.Provision.ProvisionResponse.getMaintenanceInfoList(
        maintenanceInfoJSONArray: JSONArray
    ): ArrayList<AuthV4.AuthV4MaintenanceInfo> {
        val maintenanceInfoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        for (i in 0 until maintenanceInfoJSONArray.length()) {
            val maintenanceJson = maintenanceInfoJSONArray.optJSONObject(i) ?: continue
            try {
                val type = maintenanceJson.optInt("type")
                val title = maintenanceJson.optString("title")
                val message = maintenanceJson.optString("message")
                val button = maintenanceJson.optString("button")
                val action = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceJson.optInt("action"))
                    ?: AuthV4.AuthV4MaintenanceActionType.DONE
                val url = maintenanceJson.optString("url")
                val remainingTime = maintenanceJson.optInt("remaining_time")
                val startDate = maintenanceJson.optString("start_date")
                val endDate = maintenanceJson.optString("end_date")
                // An entry whose button_list is non-null and holds at least one item is built with
                // the extra-button constructor, and the loop then continues. An absent, null or
                // empty list falls through to the plain constructor below.
                if (!maintenanceJson.isNull("button_list")) {
                    val buttonJSONArray = maintenanceJson.optJSONArray("button_list")
                    if (buttonJSONArray != null && buttonJSONArray.length() >= 1) {
                        val extraButtonList = ArrayList<AuthV4.AuthV4MaintenanceExtraButton>()
                        for (j in 0 until buttonJSONArray.length()) {
                            // getJSONObject throws when an item is not an object. The outer catch
                            // then logs the error and drops the whole maintenance entry, not just
                            // that button.
                            val exButtonJson: JSONObject? = buttonJSONArray.getJSONObject(j)
                            if (exButtonJson != null) {
                                val exButtonAction =
                                    AuthV4.AuthV4MaintenanceActionType.findValue(exButtonJson.optInt("action"))
                                        ?: AuthV4.AuthV4MaintenanceActionType.DONE
                                val exButtonUrl = exButtonJson.optString("url")
                                val exButtonText = exButtonJson.optString("button")
                                extraButtonList.add(
                                    AuthV4.AuthV4MaintenanceExtraButton(exButtonAction, exButtonUrl, exButtonText)
                                )
                            }
                        }
                        maintenanceInfoList.add(
                            AuthV4.AuthV4MaintenanceInfo(
                                type, title, message, button, action, url, remainingTime, startDate, endDate,
                                extraButtonList
                            )
                        )
                        continue
                    }
                }
                maintenanceInfoList.add(
                    AuthV4.AuthV4MaintenanceInfo(
                        type, title, message, button, action, url, remainingTime, startDate, endDate
                    )
                )
            } catch (e: Exception) {
                LoggerImpl.w("ResponseProvisionMaintenance data exception: $e")
            }
        }
        return maintenanceInfoList
    }

    /**
     * Shows the blacklist details as a full-screen dialog. Without blacklist data, the listener is
     * called at once with a default ResultAPI and a null list, and no UI is launched.
     */
    internal fun com.galvivo.protocol.authv4.AuthV4.AuthV4Response.showBlacklistDialog(
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4MaintenanceListener
    ) {
        val blacklistData = getBlacklistData()

        if (blacklistData == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
            return
        }

        val model: MaintenanceDialog.MaintenanceModel = AuthV4Impl.getMaintenanceModel(
            blacklistData,
            blockHtmlMsg,
            MaintenanceDialog.MaintenanceDialogType.BLACKLIST
        )
        // The dialog is created in onCreate of an activity launched from
        // HiveActivity.recentActivity. The lambda handed to MaintenanceDialog calls the listener
        // with the caller's resultApi and a one-item list holding the same blacklist data.
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                activity.setContentView(MaintenanceDialog(activity, model, {
                    listener.onAuthV4Maintenance(resultApi, arrayListOf(blacklistData))
                }, null))
            }
        })
    }

    /**
     * Returns null unless setBlacklistData reports true. Otherwise it copies the block fields into
     * a maintenance info, using EXIT when blockAction matches no action type, empty start and end
     * dates, and the customer button and link as the last two fields.
     */
    internal fun com.galvivo.protocol.authv4.AuthV4.AuthV4Response.getBlacklistData(): AuthV4.AuthV4MaintenanceInfo? {
        var blacklistData: AuthV4.AuthV4MaintenanceInfo? = null
        if (this.setBlacklistData()) {
            blacklistData = AuthV4.AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                AuthV4.AuthV4MaintenanceActionType.findValue(this.blockAction)
                    ?: AuthV4.AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        }
        return blacklistData
    }
}
