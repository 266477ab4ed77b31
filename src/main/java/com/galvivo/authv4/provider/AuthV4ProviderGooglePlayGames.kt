package com.galvivo.authv4.provider

import com.galvivo.AuthV4

/** The Google Play Games provider; its userId is the Play Games player id once signed in. */
internal object AuthV4ProviderGooglePlayGames : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE_PLAY_GAMES) {
    /** Answers with the signed-in player id, null when no Play Games player is signed in. */
    fun getPlayerId(callback: (String?) -> Unit) {
        callback(userId?.takeIf { it.isNotBlank() })
    }
}
