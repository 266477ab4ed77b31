package com.galvivo.social

/**
 * Keys of the social account values kept in Property. The peppermint keys are also read by their
 * plain names ("peppermint", "peppermint_guest") by the engine bridges.
 */
object SocialKeys {
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.uid_session_token"
    val PEPPERMINT = "peppermint"
    val PEPPERMINT_GUEST = "peppermint_guest"
    val PGS_PLAYERID = "social.pgs_playerid"
}
