/*
 * Requests user profiles for the uid_list placed in the body and exposes the reply's data array
 * and result code.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class ProfileGetUser : SocialApi() {
    lateinit var response: ProfileGetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ProfileApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }

    class ProfileGetUserResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {
        var resultCode = -1

        var dataListJsonArray: JSONArray? = null

        init {
            // optInt returns 0 when result_code is absent, so that case also enters; any other
            // code leaves resultCode at -1.
            if (this.contentJSONObject.optInt("result_code") == 0) {
                try {
                    // optJSONArray gives null when data is missing or not an array, so callers
                    // must handle a null list.
                    this.dataListJsonArray = this.contentJSONObject.optJSONArray("data")

                    this.resultCode = this.contentJSONObject.optInt("result_code")
                    // Copying result_code into errorCode makes isSuccess follow result_code rather
                    // than error_code.
                    this.errorCode = this.resultCode
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
