package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

/**
 * Shows the first agreement's page. The page answers with a URL whose query holds "agreement" or
 * "agreement_ex" (the player's choices); that URL (the scheme data) and its parameters are kept on
 * the agreement, and AuthImpl.onAgreementUiResult records them. Closing the page without an
 * answer gives no list.
 */
internal class ProcessAgreementShowingCallback(
    private val agreementList: ArrayList<AuthV4Impl.Agreement>
) : OnActivityLifecycle() {
    private var activity: Activity? = null
    private var isFinished = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        this.activity = activity
        val agreement = agreementList.first()
        showAuthWebScreen(activity, agreement.url ?: "", null, { scheme ->
            if (scheme.parameter.containsKey("agreement") || scheme.parameter.containsKey("agreement_ex")) {
                agreementList[0] = agreement.run { AuthV4Impl.Agreement(termsId, country, show, viewMode, type, url, groupCode, version, reviewUrl, scheme.url, HashMap(scheme.parameter)) }
                finish(agreementList)
            }
        }) { finish(null) }
    }

    override fun onBackPressed(): Boolean {
        finish(null)
        return true
    }

    override fun onDestroy(activity: Activity) {
        finish(null)
        super.onDestroy(activity)
    }

    private fun finish(result: ArrayList<AuthV4Impl.Agreement>?) {
        if (isFinished) return
        isFinished = true
        activity?.finish()
        AuthImpl.onAgreementUiResult(result)
    }
}
