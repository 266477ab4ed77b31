package com.galvivo.social

import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys

/**
 * The values the social web pages know the game and the signed-in social account by; read anew
 * on each access.
 */
object HiveGraph {
    val defaultData: Map<String, String>
        get() = mapOf(
            HiveKeys.KEY_appid.value to ConfigurationImpl.appId,
            HiveKeys.KEY_server_id.value to ConfigurationImpl.serverId,
            HiveKeys.KEY_did.value to (Property.INSTANCE.getValue(AuthKeys.DID) ?: ""),
            HiveKeys.KEY_uid.value to (Property.INSTANCE.getValue(SocialKeys.UID) ?: ""),
            HiveKeys.KEY_sessionkey.value to (Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN) ?: ""),
            SocialKeys.PEPPERMINT to (Property.INSTANCE.getValue(SocialKeys.PEPPERMINT) ?: "")
        )
}
