package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import org.json.JSONObject

/** The player of a social provider. */
abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) {
    interface SocialV4RequestListener {
        /** pid is JSON object text with the provider's player id, null when there is none. */
        fun onComplete(resultAPI: ResultAPI, pid: String?)
    }

    abstract fun requestPlayerId(listener: SocialV4RequestListener)

    /** Whether the provider's current games library (its module) is present. */
    abstract fun isGamesV2(): Boolean

    /** Play Games: the player id that Play Games sign-in left, as {"google_player_id": id}. */
    private object GooglePlayGames : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE_PLAY_GAMES) {
        override fun requestPlayerId(listener: SocialV4RequestListener) =
            AuthV4ProviderGooglePlayGames.getPlayerId { playerId ->
                if (playerId == null) listener.onComplete(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSession, "no Play Games player"), null)
                else listener.onComplete(ResultAPI(), JSONObject().put("google_player_id", playerId).toString())
            }

        override fun isGamesV2(): Boolean = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) != null
    }

    companion object {
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter = when (providerType) {
            SocialV4.ProviderType.GOOGLE_PLAY_GAMES -> GooglePlayGames
        }
    }
}
