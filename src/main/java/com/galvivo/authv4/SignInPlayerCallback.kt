/*
 * Handles a finished player sign-in request by rebuilding the provider maps of the given
 * PlayerInfo from the reply's data. It keeps only entries whose player_id matches that player and
 * leaves out guest, auto, blank and "-1" user ids. The callback is always invoked with the same
 * PlayerInfo object, even when parsing fails and the result becomes an invalid-response error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInPlayer

/**
 * The playerInfo passed in is changed in place, not copied.
 */
internal class SignInPlayerCallback(
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo?) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo
): (SignInPlayer) -> Unit {

    override fun invoke(request: SignInPlayer) {
        var result = with(AuthV4Network) { request.response.toResultAPI() }
        // 성공일경우 Player 정보를 생성한다.
        if( request.response.isSuccess ) {
            try {
                // If the data is null, the existing provider maps are left as they were.
                request.response.data?.let { providerList ->
                    playerInfo.providerInfoData = hashMapOf()
                    // The maps are replaced, not merged, so providers missing from this reply are
                    // no longer listed.
                    playerInfo.customProviderInfoData = hashMapOf()
                    for (i in 0 until providerList.length()) {
                        try {
                            val provider = providerList.getJSONObject(i)
                            val nowPlayerId = provider.getLong("player_id")

                            val userId = provider.getString("idp_user_id")
                            val idpId = provider.getString("idp_id")

                            val providerType = AuthV4.ProviderType.getProviderType(idpId)
                            // For example, with playerInfo.playerId 100, an entry with player_id
                            // 200 is skipped, as is any entry whose user id is "-1".
                            if(playerInfo.playerId != nowPlayerId || providerType == AuthV4.ProviderType.GUEST || providerType == AuthV4.ProviderType.AUTO || userId.isBlank() || "-1" == userId){
                                continue
                            }

                            // client용 provider info 생성 후 보관.
                            if (providerType != null) {
                                playerInfo.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, userId)
                            }else {
                                if(idpId.isNotBlank()) {
                                    playerInfo.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, userId)
                                }
                            }
                        }catch (e: Exception) {
                            // A bad entry only skips that entry, and the loop goes on with the
                            // next one.
                            LoggerImpl.wL("invalid provider info. : "+providerList.toString(4)+"error: ${e.message}")
                            LoggerImpl.wR("invalid provider info.error: ${e.message}")
                        }
                    }
                }
            }
            catch (e: Exception){
                val message = "ResponseAuthSignInPlayer Exception: " + e + "\n" + signInPlayer
                LoggerImpl.wL(message)
                LoggerImpl.wR("ResponseAuthSignInPlayer Exception: " + e)
                // Unlike the sign-in path, playerInfo is not cleared here, so its maps may be only
                // partly rebuilt.
                result = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data: " + message)
            }
        }
        callback.invoke(result, request, playerInfo)
    }

}
