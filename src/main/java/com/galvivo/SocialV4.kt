package com.galvivo

/** Social providers of the v4 social interface. */
object SocialV4 {
    enum class ProviderType { GOOGLE_PLAY_GAMES }
}
