/*
 * Runs a consent screen inside a separate host activity. show() stores the mode flag and listener,
 * then launches the host, whose lifecycle calls onCreate to build the layout, wire the buttons and
 * attach a list adapter. The adapter calls back into the internal check and detail methods. These
 * change grant states in place on the shared consentMode form list and then call refresh, which
 * redraws the list and relabels the all button. Close, submit and privacy-policy actions go to the
 * listener, and the caller can end the screen with finish().
 */
package com.galvivo.analytics.consentmode.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvivo.Analytics
import com.galvivo.Analytics.ConsentMode.ConsentForm
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeBinding
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect
import com.galvivo.ui.view.HiveAnimationButton

/**
 * Every toggle changes consentMode in place, so the object later passed to onSubmit holds the
 * user's choices.
 */
class ConsentModeUi(private val parentActivity: Activity, internal val consentMode: Analytics.ConsentMode) : OnActivityLifecycle() {

    private lateinit var binding: HiveConsentModeBinding
    private lateinit var itemAdapter: ConsentModeFormUi
    /**
     * Null until show runs; events before then are dropped through the safe calls.
     */
    private var listener: OnConsentModeUiListener? = null
    /**
     * True only from onCreate until onDestroy; it blocks a second launch and makes refresh do
     * nothing once the screen is gone.
     */
    private var isShowing = false
    private var isRequire = false
    /**
     * Holds the host activity only between onCreate and onDestroy; detail dialogs and refresh need
     * it to be non-null.
     */
    private var launchActivity: Activity? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        launchActivity = activity
        isShowing = true
        binding = HiveConsentModeBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)

        Util.hideSystemUI(activity.window)

        binding.hiveConsentModeTitle.text = Html.fromHtml(consentMode.title, Html.FROM_HTML_MODE_LEGACY)

        binding.hiveConsentModeRecyclerView.apply {
            itemAdapter = ConsentModeFormUi(activity, this@ConsentModeUi)
            adapter = itemAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity).apply {
                isAutoMeasureEnabled = false
            }
        }

        binding.hiveConsentModeSubButton.apply {
            setTouchEffect(color = Color.argb(117, 255, 255, 255)) {
                LoggerImpl.d("[ConsentModeUi] Clicks All Button")
                onClickAll()
            }
        }

        binding.hiveConsentModeMainButton.apply {
            setTouchEffect {
                LoggerImpl.d("[ConsentModeUi] Submit Button")
                onSubmit()
            }
        }

        binding.hiveConsentModePrivacyPolicy.apply {
            setVisibleEffect(1f, 0.8f) {
                LoggerImpl.d("[ConsentModeUi] PrivacyPolicy Button")
                listener?.onPrivacyPolicy()
            }
        }

        // A required screen has no close button, and onBackPressed also ignores back, so the user
        // can only leave through submit.
        if (isRequire) {
            binding.hiveConsentModeButtonClose.visibility = View.GONE
            binding.hiveConsentModeButtonClose.isEnabled = false
        } else {
            binding.hiveConsentModeButtonClose.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onClose()
                }
            })
        }

        // Sets the first label and color of the all button from the grant state the forms start
        // with.
        refresh()
    }

    /**
     * Returns false at the first form that fails either check: a main form without data usage, or
     * any form that is not fully granted. An empty list gives true.
     */
    private fun isGrantedAll(): Boolean {
        consentMode.formList.forEach { info ->
            if (info.isMainForm && !info.consentStatus.isGrantedDataUsage) {
                return false
            }
            if (!info.consentStatus.isGrantedAll) {
                return false
            }
        }

        return true
    }

    private fun onClickAll() {
        // Acts as a toggle. If everything is granted, both grants are cleared on every form.
        // Otherwise, even when only one flag is missing, both are granted on every form.
        if (isGrantedAll()) {
            consentMode.formList.forEach { info ->
                info.consentStatus.denyDataUsage()
                info.consentStatus.denyPersonalization()
            }
        } else {
            consentMode.formList.forEach { info ->
                info.consentStatus.grantDataUsage()
                info.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    private fun onClose() {
        listener?.onClose()
    }

    private fun onSubmit() {
        listener?.onSubmit(consentMode)
    }

    internal fun onPersonalizationDetail(formData: ConsentForm) {
        launchActivity?.let {
            ConsentModeFormDetailUi(it, formData.personalizationTitle, formData.personalizationDescription).show()
        }
    }

    internal fun onPersonalizationCheck(formData: ConsentForm) {
        // Matches on providerName, so formData may be a different instance; with duplicate names
        // only the first match changes, and with no match only refresh runs.
        val form = consentMode.formList.find { form ->
            form.providerName == formData.providerName
        }
        if (form != null) {
            if (form.consentStatus.isGrantedPersonalization) {
                form.consentStatus.denyPersonalization()
            } else {
                form.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    internal fun onDataUsageDetail(formData: ConsentForm) {
        launchActivity?.let {
            ConsentModeFormDetailUi(it, formData.dataUsageTitle, formData.dataUsageDescription).show()
        }
    }

    internal fun onDataUsageCheck(formData: ConsentForm) {
        val form = consentMode.formList.find { form ->
            form.providerName == formData.providerName
        }
        if (form != null) {
            if (form.consentStatus.isGrantedDataUsage) {
                form.consentStatus.denyDataUsage()
            } else {
                // Granting data usage on the main form also grants personalization. Other forms
                // only gain data usage.
                if (form.isMainForm) {
                    form.consentStatus.grantDataUsage()
                    form.consentStatus.grantPersonalization()
                } else {
                    form.consentStatus.grantDataUsage()
                }
            }

            // Data usage is a prerequisite. If the main form loses it, every form loses both
            // grants; with three forms, all six flags are cleared. Any other form that lacks data
            // usage also loses personalization.
            if (form.isMainForm && !form.consentStatus.isGrantedDataUsage) {
                consentMode.formList.forEach { info ->
                    info.consentStatus.denyDataUsage()
                    info.consentStatus.denyPersonalization()
                }
            } else {
                if (!form.consentStatus.isGrantedDataUsage) {
                    form.consentStatus.denyPersonalization()
                }
            }
        }

        refresh()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refresh() {
        // The work is posted to the UI thread, and the checks make calls after onDestroy into
        // no-ops. The isInitialized guard keeps notify from throwing if the adapter is not yet
        // set.
        if (isShowing) {
            launchActivity?.let {
                it.runOnUiThread {
                    if (::itemAdapter.isInitialized) {
                        itemAdapter.notifyDataSetChanged()
                    }

                    // When everything is granted, the label offers to cancel all, which matches
                    // what onClickAll would then do. Colors come from theme attributes, resolved
                    // to a resource id through TypedValue.
                    if (isGrantedAll()) {
                        binding.hiveConsentModeSubButton.text = Resource.getString("hive_consent_mode_text_cancel_all")
                        binding.hiveConsentModeSubButton.setTextColor(
                            ContextCompat.getColor(
                                it,
                                TypedValue().apply { it.theme.resolveAttribute(R.attr.hiveConsentModeCancelAllTextColor, this, true) }.resourceId
                            )
                        )
                    } else {
                        binding.hiveConsentModeSubButton.text = Resource.getString("hive_consent_mode_text_click_all")
                        binding.hiveConsentModeSubButton.setTextColor(
                            ContextCompat.getColor(
                                it,
                                TypedValue().apply { it.theme.resolveAttribute(R.attr.commonWhite, this, true) }.resourceId
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returning true always consumes back, even on a required screen where nothing happens.
     */
    override fun onBackPressed(): Boolean {
        if (!isRequire) {
            onClose()
        }
        return true
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[ConsentModeUi] onDestroy")

        // Only a destroy that is neither a finish nor a recreation counts as the user leaving, so
        // the listener hears onClose in that case alone.
        if (!isCalledFinish && !isRecreated) {
            onClose()
        }

        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        LoggerImpl.d("[ConsentModeUi] onConfigurationChanged")
        // onCreate runs again and rebuilds the layout from the current consentMode, so toggles
        // made before the change are kept.
        activity.recreate()
    }

    /**
     * If a screen is already up, the new caller's listener gets onClose right away and the open
     * screen keeps its original listener.
     */
    fun show(isRequire: Boolean = false, listener: OnConsentModeUiListener) {
        if (!isShowing) {
            // Set before the launch because onCreate reads it to decide whether the close button
            // exists. A screen already up keeps its own.
            this.isRequire = isRequire
            this.listener = listener

            val intent = Intent()
            intent.putExtra(HiveUiActivity.HIVE_UI_ACTIVITY_CHILD_STYLE, "ConsentMode")
            intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
            HiveUiActivity.launch(parentActivity, intent, this)
        } else {
            listener.onClose()
        }
    }

    /**
     * Does nothing before onCreate or after onDestroy, because launchActivity is null then.
     */
    fun finish() {
        launchActivity?.finish()
    }
}
