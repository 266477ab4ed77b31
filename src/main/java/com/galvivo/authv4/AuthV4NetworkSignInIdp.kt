/*
 * Builds the identity-provider sign-in request from the stored device id, the stored agreement
 * data, device and app details, the provider's credentials and the given player, then sends it and
 * turns the reply into a ResultAPI and an optional PlayerInfo for the callback. For Google with
 * legacy support enabled, the parameter step suspends until the Google Play Games player-id
 * callback resumes it. On success the reply's data, Authorization header and provider list fill in
 * the player info. Any parse failure along the way replaces the result with an invalid-response
 * error and drops the player info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns only after the callback has run, or once cancellation has been rethrown; the callback
 * receives the sent protocol object along with the result.
 */
internal suspend fun signInIdp(provider: AuthV4ProviderAdapter, player: String, callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit) {
    var protocol = Protocol<SignInIdp>()
    val deviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

    //##############################
    // agreed data
    val agreedDataStr = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
    // Stays null when the stored string is null, blank or not a JSON array, and KEY_agreement is
    // then sent as JSONObject.NULL.
    var agreedDataJson: JSONArray? = null
    try{
        if (!agreedDataStr.isNullOrBlank()) {
            agreedDataJson = JSONArray(agreedDataStr)
        }
    }catch (e: java.lang.Exception) {
        // A bad agreement string does not stop the sign-in; it is only logged.
        LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: "+e)
    }
    //##############################

    try {
        // Any exception but cancellation while filling parameters is only logged, and the request
        // below is still sent with whatever parameters were set before it.
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, deviceId)
        protocol.setParam(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
        protocol.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
        protocol.setParam(HiveKeys.KEY_os, Platform.platform)
        protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
        // The provider values are passed as they are, so a provider that has not filled them in
        // sends whatever they currently hold.
        protocol.setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
        protocol.setParam(HiveKeys.KEY_idp_user_id, provider.userId)
        protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
        protocol.setParam(HiveKeys.KEY_idp_code, provider.userCode)
        protocol.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
        protocol.setParam(HiveKeys.KEY_agreement, agreedDataJson ?: JSONObject.NULL)
        protocol.setParam(HiveKeys.KEY_player, player)

        // The coroutine waits until SignInIdpPlayerIdCallback resumes cont with the same protocol
        // object, so the request is not sent before that callback resumes it.
        if(provider.idpType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport){
            suspendCancellableCoroutine<Unit> { cont ->
                AuthV4ProviderGooglePlayGames.getPlayerId(SignInIdpPlayerIdCallback(protocol, cont))
            }
        }

        // Sent as "Y" or "N", depending on whether the provider is set to get the email.
        protocol.setParam(HiveKeys.KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")
    }catch (e: CancellationException){
        // A cancelled sign-in sends no request and calls no callback.
        throw e
    }catch (e: java.lang.Exception){
        LoggerImpl.w("[AuthV4Network] signInIdp Exception: " + e)
    }

    // The result from toResultAPI is kept unless parsing a successful reply fails below.
    protocol.request().let { idp ->
        // 클라이언트의 결과사항을 전달한다.
        var result = with(AuthV4Network) { idp.response.toResultAPI() }
        var playerInfo: AuthV4.PlayerInfo? = null
        // 성공일경우 Player 정보를 생성한다.
        if( idp.response.isSuccess ) {
            // 반환될 playerInfo 객체 생성
            playerInfo = AuthV4.PlayerInfo()
            try {
                // 데이터 처리
                val responseData = idp.response.data
                // player 정보가 없다면 에러처리
                if (responseData == null) {
                    throw Exception("player id is empty")
                }
                // getLong throws if player_id is missing or not a number, which leads to the
                // invalid-response error below.
                playerInfo.playerId = responseData.getLong("player_id")

                // Player Token이 없다면 에러처리
                playerInfo.playerToken = idp.response.header.get("Authorization")
                    ?: throw Exception("player token is empty")
                //객체 내 deviceid
                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""

                // provider data가 있다면 처리
                val userId = idp.response.data?.getString("idp_user_id")
                    ?: throw Exception("invalid provider user id.")

                // The elvis only covers a null data object; a missing key makes getString throw,
                // which lands in the same catch.
                val idpId = idp.response.data?.getString("idp_id")
                    ?: throw Exception("invalid provider type.")

                var idpEmail = ""
                // getProviderType returns null for ids it does not know, and such ids are stored
                // as custom providers under the raw id string.
                val idpType = AuthV4.ProviderType.getProviderType(idpId)
                if(idpType != null) {
                    // The email is read only for known types, and it is kept so the matching list
                    // entry below can reuse it.
                    idpEmail = idp.response.data?.optString("idp_email") ?: ""
                    playerInfo.providerInfoData[idpType] = AuthV4.ProviderInfo(idpType, userId).apply {
                        providerEmail = idpEmail
                    }
                }else {
                    playerInfo.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, userId)
                }

                // client는 idp info list에 박아준다.
                idp.response.list?.let{ infoList ->
                    for( i in 0 until infoList.length() ){
                        // Each list entry is parsed on its own, so a bad entry is logged and
                        // skipped without failing the whole sign-in.
                        try {
                            // provider info를 얻어온다.
                            val provider = infoList.getJSONObject(i)
                            val providerUserId = provider.getString("idp_user_id")
                            val providerIdpId = provider.getString("idp_id")

                            // 비인증 및 유저이름, 유저코드가 없다면 스킵.
                            val type = AuthV4.ProviderType.getProviderType(providerIdpId)
                            // Guest and auto links are skipped, and so are blank or "-1" user ids,
                            // so such entries never show up as linked providers.
                            if( type == AuthV4.ProviderType.GUEST || type == AuthV4.ProviderType.AUTO || providerUserId.isBlank() || "-1" == providerUserId){
                                continue
                            }

                            // client용 provider info 생성 후 보관.
                            if (type != null) {
                                val newProviderInfo = AuthV4.ProviderInfo(type, providerUserId)
                                // Only an entry with the same type as the primary provider gets
                                // its email; every other list entry has an empty email.
                                if (type == idpType) {
                                    newProviderInfo.providerEmail = idpEmail
                                }

                                // Put replaces any entry of the same type, including the one added
                                // from the primary provider above.
                                playerInfo?.providerInfoData?.put(type, newProviderInfo)
                            } else {
                                // An unknown type with a blank id is dropped instead of being
                                // stored under an empty key.
                                if(providerIdpId.isNotBlank()) {
                                    playerInfo?.customProviderInfoData?.put(providerIdpId, AuthV4.ProviderInfo(providerIdpId, providerUserId))
                                }
                            }

                        }catch (e: Exception) {
                            LoggerImpl.w("invalid provider info. : "+infoList.toString(4))
                        }
                    }
                }
            }catch (e: Exception){
                // The full message includes the dump of the protocol object and goes only to wL,
                // while wR gets just the exception.
                val message = "ResponseAuthSignInIdp Exception: " + e + "\n" + idp
                LoggerImpl.wL(message)
                LoggerImpl.wR("ResponseAuthSignInIdp Exception: " + e)
                // The partly filled object is dropped, so the caller gets either a fully parsed
                // PlayerInfo or null.
                playerInfo = null
                result = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. " + message)
            }
        }
        callback.invoke(result, idp, playerInfo)
    }
}
