/*
 * Fetches player profiles from the profile server and turns the answer's "data" array into
 * ProfileInfo entries.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetPlayer : ProfileApi() {
    lateinit var response: GetPlayerResponse
        private set

    /** data lists the profiles: player_id, profile_name and profile_img; entries without a player_id are skipped. */
    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        /**
         * Null when "data" is missing or is not an array; an empty array gives an empty list.
         */
        val profileInfoList: ArrayList<ProfileInfo>? = contentJSONObject.optJSONArray("data")?.let { data ->
            ArrayList<ProfileInfo>().also { list ->
                for (i in 0 until data.length()) {
                    // For data [{"player_id":7,"profile_name":"a"}, {"profile_name":"b"}, 3], only
                    // the first entry is kept, giving ProfileInfo(7, "a", "").
                    val profile = data.optJSONObject(i)?.takeIf { it.has("player_id") } ?: continue
                    // A non-numeric player_id reads as 0 through optLong.
                    list.add(ProfileInfo(profile.optLong("player_id"), profile.optString("profile_name"), profile.optString("profile_img")))
                }
            }
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }
}
