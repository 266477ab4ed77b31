/*
 * Defines the sign-in data types: the providers known by the server's idp_id, the providers linked
 * to a player, the player record with its JSON round trip, and the maintenance or blacklist
 * notices with their listeners. PlayerInfo.serialize writes every linked provider into one flat
 * idp_id-to-user-id object. deserialize reads that object back, putting each key into
 * providerInfoData when ProviderType knows it and into customProviderInfoData otherwise. A record
 * that goes through serialize and deserialize keeps only the player id, the token, did and each
 * provider's name and user id.
 */
package com.galvivo

import com.galvivo.base.DataModel
import org.json.JSONObject
import java.io.Serializable

object AuthV4 {
    val TAG: String = AuthV4::class.java.simpleName

    /** The sign-in providers; value is the idp_id the server uses. */
    enum class ProviderType(val value: String) : Serializable {
        GUEST("GUEST"),
        HIVE("HIVE"),
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        VK("VK"),
        WECHAT("WECHAT"),
        APPLE("APPLE"),
        SIGNIN_APPLE("SIGNIN_APPLE"),
        LINE("LINE"),
        WEVERSE("WEVERSE"),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES"),
        HUAWEI("HUAWEI"),
        AUTO("AUTO");

        companion object {
            /** Case-sensitive match on value; null for an unknown id. */
            @JvmStatic
            fun getProviderType(key: String?): ProviderType? = entries.firstOrNull { it.value == key }
        }
    }

    /** A provider linked to a player: a known type, or a custom provider kept by its raw id. */
    class ProviderInfo : DataModel {
        /**
         * Stays null for a provider made with the String constructor; only the ProviderType
         * constructor sets it.
         */
        var providerType: ProviderType? = null
        /**
         * Holds the idp_id, and serialize uses it as the JSON key; for a known type it equals the
         * type's value.
         */
        var providerName: String = ""
        var providerUserId: String = ""
        /**
         * Neither constructor sets this or providerEmail, and serialize does not write them, so a
         * serialize and deserialize round trip loses both.
         */
        var providerAppId: String? = null
        var providerEmail: String = ""

        /**
         * Delegates with the type's value as the name, so the two fields agree:
         * ProviderInfo(GOOGLE, "g1") gets providerName "GOOGLE" and providerType GOOGLE.
         */
        constructor(providerType: ProviderType, providerUserId: String) : this(providerType.value, providerUserId) {
            this.providerType = providerType
        }

        /**
         * Leaves providerType null even when the name matches a known type, so callers must pick
         * the constructor themselves, as deserialize does.
         */
        constructor(providerName: String, providerUserId: String) : super() {
            this.providerName = providerName
            this.providerUserId = providerUserId
        }
    }

    class PlayerInfo : DataModel() {
        var playerId: Long = 0
        var playerToken: String = ""
        var did: String = ""
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = hashMapOf()
        var customProviderInfoData: HashMap<String, ProviderInfo> = hashMapOf()

        /** The form deserialize reads: player_id, player_token, did and the providers as idp_id to idp_user_id. */
        fun serialize(): String = JSONObject().apply {
            put("player_id", playerId)
            put("player_token", playerToken)
            put("did", did)
            // Custom providers are put after typed ones, and JSONObject.put replaces an existing
            // key, so a custom entry with a known type's name wins.
            put("provider", JSONObject().also { json ->
                (providerInfoData.values + customProviderInfoData.values).forEach { json.put(it.providerName, it.providerUserId) }
            })
        }.toString()

        companion object {
            /** Null for a missing or unreadable value. */
            fun deserialize(serialized: String?): PlayerInfo? = runCatching {
                // A null input throws here and an invalid text throws in the parser; runCatching
                // turns both into a null result.
                val json = JSONObject(serialized!!)
                PlayerInfo().apply {
                    // getLong throws when player_id is missing or not a number, so the whole
                    // result is null; the other fields fall back to empty strings.
                    playerId = json.getLong("player_id")
                    playerToken = json.optString("player_token")
                    did = json.optString("did")
                    // Without a provider object both maps stay empty. The lookup is
                    // case-sensitive: {"GOOGLE":"g1","google":"g2"} puts g1 under GOOGLE and g2
                    // under the custom key "google".
                    json.optJSONObject("provider")?.let { provider ->
                        provider.keys().forEach { idpId ->
                            val type = ProviderType.getProviderType(idpId)
                            if (type != null) providerInfoData[type] = ProviderInfo(type, provider.getString(idpId))
                            else customProviderInfoData[idpId] = ProviderInfo(idpId, provider.getString(idpId))
                        }
                    }
                }
            }.getOrNull()
        }
    }

    class ProfileInfo(var playerId: Long, var playerName: String, var playerImageUrl: String) : DataModel()

    enum class AuthV4MaintenanceActionType(val value: Int) {
        /**
         * findValue never returns this entry, so both -1 and any unknown number give null.
         */
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {
            @JvmStatic
            fun findValue(value: Int): AuthV4MaintenanceActionType? = entries.firstOrNull { it.value == value && it != UNDEFINED }
        }
    }

    class AuthV4MaintenanceExtraButton(
        var action: AuthV4MaintenanceActionType,
        var url: String,
        var button: String
    ) : DataModel()

    /** A maintenance notice or a blacklist block, as the provision and auth servers answer it. */
    class AuthV4MaintenanceInfo : DataModel {
        /**
         * Only the first constructor sets this; the second passes 0.
         */
        var type: Int = 0
        var title: String = ""
        var message: String = ""
        var button: String = ""
        /**
         * Stays DONE only until a constructor runs, since both constructors take an action.
         */
        var action: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.DONE
        var url: String = ""
        var remainingTime: Int = 0
        var startDate: String = ""
        var endDate: String = ""
        var exButtons: ArrayList<AuthV4MaintenanceExtraButton> = arrayListOf()
        /**
         * Only the second constructor sets this and customerLink; after the first constructor they
         * stay empty.
         */
        var customerButton: String = ""
        var customerLink: String = ""

        constructor(
            type: Int, title: String, message: String, button: String, action: AuthV4MaintenanceActionType,
            url: String, remainingTime: Int, startDate: String, endDate: String,
            exButtons: ArrayList<AuthV4MaintenanceExtraButton> = arrayListOf()
        ) : super() {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        /**
         * Delegates with type 0 and a new empty exButtons list, then adds the customer button and
         * link.
         */
        constructor(
            title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String,
            remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String
        ) : this(0, title, message, button, action, url, remainingTime, startDate, endDate) {
            this.customerButton = customerButton
            this.customerLink = customerLink
        }
    }

    interface AuthV4MaintenanceListener {
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?)
    }

    object Helper {
        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }
    }
}
