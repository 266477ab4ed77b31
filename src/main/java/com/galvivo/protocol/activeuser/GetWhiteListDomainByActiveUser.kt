/*
 * Defines the allowed-domains request. The init block puts the body keys, toCoreRequest sets the
 * URL before the base class returns the request, and toResponse wraps the answer in
 * GetWhiteListDomainResponse, which parses the list only after a successful call.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Asks the ActiveUser gateway for the domains the SDK's web views may open. A successful answer's
 * "domain_list" array is kept in Configuration.whiteListDomains as JSON text.
 */
class GetWhiteListDomainByActiveUser : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    /**
     * Set only in toResponse; reading it before a request has run throws.
     */
    lateinit var response: GetWhiteListDomainResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getWhiteListDomainByActiveUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainResponse(coreResponse)
    }

    class GetWhiteListDomainResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var domainList: List<String> = emptyList()

        init {
            // A failed call leaves domainList empty and Configuration unchanged.
            if (isSuccess) {
                try {
                    // A missing domain_list also changes nothing. An empty array stores "[]" and
                    // leaves domainList empty.
                    contentJSONObject.optJSONArray("domain_list")?.let { array ->
                        domainList = (0 until array.length()).map { array.optString(it) }
                        Configuration.whiteListDomains = array.toString()
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parsing exception marks the answer with errno -1 and puts the exception
                    // text in error.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
