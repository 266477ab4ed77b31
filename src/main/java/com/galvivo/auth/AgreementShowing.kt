/*
 * Decides from a get-agreement response whether agreement terms should be shown, and returns a
 * Triple of a code, the response and a boolean flag. The response object is edited in place before
 * it is returned: its version, agreement_url or neither may be overwritten. Along the way the
 * function writes agreementShowValue and, on some paths, checkedAgreementVersion on AuthImpl, or
 * clears a stored property. On the path where nothing needs showing it can also read push consent
 * out of agreement_scheme and forward it to PushImpl.
 */
package com.galvivo.auth

import android.net.Uri
import com.galvivo.Auth
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import kotlinx.coroutines.awaitCancellation
import org.json.JSONObject

/**
 * The first element of the Triple is 2 only when errno is non-zero, and otherwise 0 or 1 depending
 * on the branch taken. The second element is the same response instance after any edits.
 */
internal suspend fun AuthImpl.determineAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?): Triple<Int, GetAgreement.GetAgreementResponse, Boolean> {
    LoggerImpl.i(
        Auth.TAG,
        "[determinAgreementShowing (initialize flow 4). 약관 노출 여부 판단]"
    )

    // agreement_show is stored before any branch, so it is recorded even for error responses. A
    // null response skips all of this and reaches awaitCancellation, which suspends until the
    // calling coroutine is cancelled and then throws CancellationException, so no Triple is ever
    // produced for it.
    responseGetAgreementData?.let { responseGetAgreement ->
        AuthImpl.agreementShowValue = responseGetAgreement.agreement_show

        when {
            responseGetAgreement.errno != 0 -> {
                /**
                 * 약관 노출 요청에 대한 응답값이 성공(0)이 아닌 경우
                 */
                LoggerImpl.i(Auth.TAG, "processAgreement, error (get_agreement response)")
                // The error path returns flag false and changes no stored version or response
                // field.
                return Triple(
                    2,
                    responseGetAgreement,
                    false
                )
            }
            (responseGetAgreement.agreement_show == 0 && responseGetAgreement.agreement_ex_show == 0) -> {
                /**
                 * 약관 노출이 필요하지 않은 경우 {agreement_show = 0 && agreement_ex_show = 0}
                 */
                LoggerImpl.i(Auth.TAG, "processAgreement, case 2")
                // Inside run the receiver is the response, so the bare agreement_scheme refers to
                // its field.
                responseGetAgreement.run {
                    if (agreement_scheme.isNotBlank()) {
                        /**
                         * agreement_scheme 값이 있으면 파싱하여 푸시 동의 정보를 전달
                         */
                        try {
                            // The scheme is parsed as a URI whose agreement query parameter must
                            // hold Base64 text that decodes to UTF-8 JSON containing an item
                            // object.
                            val loginResultUri: Uri? = Uri.parse(agreement_scheme)
                            val setting: String? = loginResultUri?.getQueryParameter("agreement")
                            // A missing parameter or a null decode result throws, as does
                            // malformed JSON. The catch below turns any of these into a warning,
                            // so push consent is skipped but the branch still goes on to return
                            // normally.
                            val response = (with(StringUtil) {
                                (setting?.toByteArray() ?: throw Exception("agreement is null")).toBase64Decode()
                            } ?: throw Exception("agreement is null")).let { responseAgreement ->
                                JSONObject(
                                    String(
                                        responseAgreement,
                                        Charsets.UTF_8
                                    )
                                ).optJSONObject("item")
                            }
                            // optJSONObject gives null when item is absent or is not an object,
                            // and then nothing is forwarded.
                            response?.let {
                                if (it.has("push")) {
                                    // Both values default to false when their keys are absent.
                                    val pushYn = it.optBoolean("push", false)
                                    val nightPush = it.optBoolean("night_push", false)

                                    // Push consent is forwarded only when item has a push key, so
                                    // night_push on its own is ignored.
                                    PushImpl.onAgreement(false,
                                        Push.RemotePush(
                                            pushYn,
                                            nightPush
                                        )
                                    )
                                }

                            }
                        } catch (e: Exception) {
                            LoggerImpl.w(
                                Auth.TAG,
                                "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e"
                            )
                        }
                    }

                    // The version is reset to 0 on this path whether or not the scheme parsed.
                    responseGetAgreement.agreement_version = 0

                    // An extended URL counts as usable only when agreement_ex_show is exactly 1
                    // and agreement_ex_url is not blank. In that case agreement_url is blanked and
                    // the flag is true.
                    if (responseGetAgreement.agreement_ex_show == 1 && responseGetAgreement.agreement_ex_url.isNotBlank()) {
                        LoggerImpl.i(Auth.TAG, "processAgreement, case 2-1")
                        responseGetAgreement.agreement_url = ""
                        return Triple(
                            0,
                            responseGetAgreement,
                            true
                        )
                    } else {
                        LoggerImpl.i(Auth.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")
                        return Triple(1, responseGetAgreement, true)
                    }
                }
            }
            else -> {
                /**
                 * 약관 노출이 필요한 경우 {agreement_show != 0 or agreement_ex_show != 0}
                 * 이전에 동의한 기록이 있는지 여부 판별
                 */
                LoggerImpl.i(Auth.TAG, "processAgreement, case 1")
                // This check picks between comparing against a stored version and returning code 0
                // at once.
                return if (AuthImpl.isCheckedAgreement()) {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1")
                    val agreementVersion =
                        AuthImpl.getAgreementVersionWithCountry(ConfigurationImpl.hiveCountry)
                    if (agreementVersion != -1) {
                        /**
                         * 이전 동의 기록이 있는 경우
                         */
                        if (responseGetAgreement.agreement_version > agreementVersion) {
                            /**
                             * 서버에 등록된 버전이 이전에 동의한 버전보다 클 때 (새 약관이 있음)
                             */
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-1")
                            // Example: a server version of 3 against a stored 2 gives 3 > 2, so
                            // checkedAgreementVersion becomes 3 and the result is (0, response,
                            // false). Equal versions fall through to the else branch.
                            AuthImpl.checkedAgreementVersion = responseGetAgreement.agreement_version
                            return Triple(
                                0,
                                responseGetAgreement,
                                false
                            )
                        } else {
                            /**
                             * 서버에 등록된 버전이 이전에 동의한 버전보다 크지 않을 때 (새 약관 없음)
                             */
                            if (responseGetAgreement.agreement_ex_show == 1 && responseGetAgreement.agreement_ex_url.isNotBlank()) {
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-1")
                                // Blanking agreement_url leaves agreement_ex_url as the only URL
                                // in the returned response.
                                responseGetAgreement.agreement_url = ""
                                return Triple(
                                    0,
                                    responseGetAgreement,
                                    true
                                )
                            } else {
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-2")
                                // The same version with no usable extended URL gives code 1 with
                                // flag false, whereas the no-record path below returns true.
                                return Triple(
                                    1,
                                    responseGetAgreement,
                                    false
                                )
                            }
                        }
                    } else {
                        /**
                         * 이전 기록이 없는 경우
                         */
                        if (responseGetAgreement.agreement_ex_show == 1 && responseGetAgreement.agreement_ex_url.isNotBlank()) {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-1")
                            responseGetAgreement.agreement_url = ""
                            return Triple(
                                0,
                                responseGetAgreement,
                                true
                            )
                        } else {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-2")
                            // With no stored version and no usable extended URL,
                            // AGREEMENT_LOG_PROPERTY is overwritten with an empty string before
                            // code 1 is returned.
                            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                            return Triple(
                                1,
                                responseGetAgreement,
                                true
                            )
                        }
                    }
                } else {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-2")
                    // When isCheckedAgreement is false, the server version becomes
                    // checkedAgreementVersion and code 0 is returned whatever agreement_ex_show
                    // holds.
                    AuthImpl.checkedAgreementVersion = responseGetAgreement.agreement_version
                    return Triple(
                        0,
                        responseGetAgreement,
                        false
                    )
                }
            }
        }
    } ?: kotlin.run {
        /**
         * 응답이 없으면 결과를 돌려주지 않고 취소될 때까지 대기
         */
        awaitCancellation()
    }
}
