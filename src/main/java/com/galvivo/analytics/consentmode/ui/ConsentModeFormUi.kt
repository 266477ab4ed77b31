/*
 * Adapter that draws one row per form in ConsentModeUi's consent-mode data. It reads that list on
 * every count and bind, so the rows follow the list as it currently stands. Rows only show state
 * and forward taps. Title taps and check-box clicks call back into ConsentModeUi with the row's
 * form. The check state is set from the form's consent status on every bind, so a recycled row
 * never keeps the previous form's marks.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.analytics.consentmode.R

/**
 * The forms of the consent-mode screen: each row shows the data-usage choice and, when the form
 * has one, the personalization choice. A title opens its description, a check box toggles it.
 */
class ConsentModeFormUi(private val activity: Activity, private val consentModeUi: ConsentModeUi) :
    RecyclerView.Adapter<ConsentModeFormUi.FormViewHolder>() {

    /**
     * Looks up the row's views once, when the row is inflated, so later binds reuse them.
     */
    class FormViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dataUsageTitle: TextView = view.findViewById(R.id.hive_consent_mode_form_data_usage_title)
        val dataUsageCheck: CheckBox = view.findViewById(R.id.hive_consent_mode_form_data_usage_check)
        val personalization: View = view.findViewById(R.id.hive_consent_mode_form_personalization)
        val personalizationTitle: TextView = view.findViewById(R.id.hive_consent_mode_form_personalization_title)
        val personalizationCheck: CheckBox = view.findViewById(R.id.hive_consent_mode_form_personalization_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FormViewHolder(activity.layoutInflater.inflate(R.layout.hive_consent_mode_form_item, parent, false))

    /**
     * An empty form list shows no rows.
     */
    override fun getItemCount() = consentModeUi.consentMode.formList.size

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        val form = consentModeUi.consentMode.formList[position]
        holder.dataUsageTitle.text = Html.fromHtml(form.dataUsageTitle, Html.FROM_HTML_MODE_LEGACY)
        // The listeners capture this row's form and are replaced on every bind, so a recycled row
        // always reports the form it now shows.
        holder.dataUsageTitle.setOnClickListener { consentModeUi.onDataUsageDetail(form) }
        holder.dataUsageCheck.isChecked = form.consentStatus.isGrantedDataUsage
        holder.dataUsageCheck.setOnClickListener { consentModeUi.onDataUsageCheck(form) }

        // A blank or whitespace-only personalization title hides the whole personalization part,
        // leaving only the data-usage line. Its title, check box and listeners are still bound.
        holder.personalization.visibility = if (form.personalizationTitle.isBlank()) View.GONE else View.VISIBLE
        holder.personalizationTitle.text = Html.fromHtml(form.personalizationTitle, Html.FROM_HTML_MODE_LEGACY)
        holder.personalizationTitle.setOnClickListener { consentModeUi.onPersonalizationDetail(form) }
        holder.personalizationCheck.isChecked = form.consentStatus.isGrantedPersonalization
        holder.personalizationCheck.setOnClickListener { consentModeUi.onPersonalizationCheck(form) }
    }
}
