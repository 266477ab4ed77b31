/*
 * Fetches agreement and app configuration through the encrypted ActiveUser request. Building the
 * response has side effects on shared state. It first sets HiveTime's base time from the HTTP Date
 * header if none is set yet, whether or not the request succeeded. On success it copies appindex,
 * country, timezone, company data, game id and a minimum services version into Configuration.
 * Agreement fields are kept only on the response object.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.put
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class GetAgreement : ActiveUser() {
    /**
     * Assigned only in toResponse; reading it earlier throws.
     */
    lateinit var response: GetAgreementResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // Set before the base chain, which builds the signed and encrypted body.
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * The -1 defaults remain only when the agreement object is absent; if it is present but
         * lacks a key, optInt gives 0.
         */
        var agreement_show: Int = -1

        var agreement_version: Int = -1

        var agreement_url: String = ""

        var agreement_review_url: String = ""

        var agreement_scheme: String = ""

        /**
         * Defaults to true, but optBoolean sets false when the agreement object is present without
         * is_show_terms.
         */
        var typeTerms: Boolean = true

        var agreement_ex_show: Int = -1

        var agreement_ex_url: String = ""

        var appindex: Int = -1

        /**
         * Nullable in type, but it is only ever assigned from optString, which does not return
         * null.
         */
        var hive_country: String? = ""

        var company: String = ""

        var companyName: String = ""

        var gameId: String = ""

        var typeSms: Boolean = false

        var timezone: JSONObject? = null

        var companyIndex = 0

        init {
            try {
                // Set once; later responses never move the base time, and this block uses only
                // headers, so it runs even on errno failure.
                if (!HiveTime.isSetBaseTime()) {
                    // Use the HTTP "Date" response header as the base time
                    val gmtString = coreResponse.header["Date"]

                    if (gmtString != null) {
                        // Expects the RFC 1123 form with English day and month names, hence
                        // Locale.US. An unparsable header throws and is only logged below.
                        val sdf = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
                        val date = sdf.parse(gmtString)
                        if (date != null) {
                            HiveTime.baseTime = Timestamp(date.time)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            // Each missing key falls back to an opt default.
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("agreement")?.run {
                        agreement_show = optInt("show")
                        agreement_version = optInt("version")
                        agreement_url = optString("url")
                        agreement_review_url = optString("review_url")
                        agreement_scheme = optString("scheme")
                        typeTerms = optBoolean("is_show_terms")
                        typeSms = optBoolean("is_show_sms")
                    }

                    // run on a non-null object returns Unit, not null, so the elvis branch runs
                    // only when agreement_ex is absent. Presence alone gives 1, even with no url
                    // ("").
                    contentJSONObject.optJSONObject("agreement_ex")?.run {
                        agreement_ex_show = 1
                        agreement_ex_url = optString("url")
                    } ?: run {
                        agreement_ex_show = 0
                    }

                    appindex = contentJSONObject.optInt("appindex")
                    // Configuration is overwritten even when the key is missing, with 0 here and
                    // "" for the string fields below.
                    Configuration.appindex = appindex

                    val hiveCountry = contentJSONObject.optString("hive_country")
                    hive_country = hiveCountry
                    Configuration.hiveCountry = hiveCountry

                    // Unlike the other values, timezone in Configuration changes only when the
                    // reply contains it.
                    contentJSONObject.optJSONObject("timezone")?.let {
                        timezone = it
                        Configuration.timezone = it
                    }

                    company = contentJSONObject.optString("company")
                    Configuration.company = company
                    companyName = contentJSONObject.optString("company_name")
                    Configuration.companyName = companyName

                    companyIndex = contentJSONObject.optInt("company_index")
                    Configuration.companyIndex = companyIndex

                    gameId = contentJSONObject.optString("game_id")
                    Configuration.gameId = gameId

                    // Stored only in Configuration, with 0 when absent.
                    Configuration.minGooglePlayServices = contentJSONObject.optInt("min_google_play_services", 0)
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Configuration writes made before the exception stay in place; only errno and
                    // error are reset.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
