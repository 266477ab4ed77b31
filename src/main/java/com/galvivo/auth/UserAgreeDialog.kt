package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl

/**
 * Auth v1's agreement screen, started with the extras agreement_version, url and agreement_ex_url.
 * It shows the agreement page, or the extra agreement's page when only that one is to be shown,
 * and records the answer as the v4-style screen does (ProcessAgreementShowingCallback).
 */
class UserAgreeDialog : Activity() {
    private lateinit var screen: ProcessAgreementShowingCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url").orEmpty().ifBlank { intent.getStringExtra("agreement_ex_url").orEmpty() }
        val viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode("require") ?: AuthV4Impl.Agreement.ViewMode.OPTION
        val agreement = AuthV4Impl.Agreement("", ConfigurationImpl.hiveCountry, true, viewMode, "terms", url, "",
            intent.getIntExtra("agreement_version", -1), "", "", null)
        screen = ProcessAgreementShowingCallback(arrayListOf(agreement))
        screen.onCreate(this, savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        screen.onBackPressed()
    }

    override fun onDestroy() {
        if (::screen.isInitialized) screen.onDestroy(this)
        super.onDestroy()
    }
}
