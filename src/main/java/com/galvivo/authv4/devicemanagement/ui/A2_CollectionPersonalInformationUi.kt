/*
 * Shows a consent screen whose checkbox state lives in isChecked and is toggled from three views:
 * the row layout, the check image and the subtitle text. Each toggle flips isChecked, mirrors it
 * into the base class's isActive flag and calls refresh. refresh swaps the check image for a theme
 * drawable on the activity's UI thread before handing off to the base refresh. The more button
 * forwards to the listener only when it is an OnPersonalInfoListener, which only the typed show
 * overload passes to the base class.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

class A2_CollectionPersonalInformationUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_a2_collection_personal_information
) {

    /**
     * Checkbox state; refresh copies it into isActive, so the two stay equal after every refresh.
     */
    var isChecked = false

    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton: AppCompatImageView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The layout, the check image and the subtitle share one toggle; for example, a tap with
        // isChecked false sets both flags to true and redraws the icon as on.
        checkLayout = (activity.findViewById<View>(R.id.hive_device_management_check_layout) as ConstraintLayout).also { layout ->
            layout.setOnClickListener {
                Logger.d("[DeviceManagement] ${layout.tag} - checkButton()")
                val checked = !isChecked
                isActive = checked
                isChecked = checked
                refresh()
            }
        }

        checkButton = (activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView).also { view ->
            view.setTouchEffect {
                Logger.d("[DeviceManagement] ${view.tag} - checkButton()")
                val checked = !isChecked
                isActive = checked
                isChecked = checked
                refresh()
            }
        }

        checkText = (activity.findViewById<View>(R.id.hive_device_management_sub_title) as TextView).also { view ->
            view.setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${view.tag} - checkText()")
                val checked = !isChecked
                isActive = checked
                isChecked = checked
                refresh()
            }
        }

        moreButton = (activity.findViewById<View>(R.id.hive_device_management_btn_more) as AppCompatImageView).also { view ->
            view.setTouchEffect {
                Logger.d("[DeviceManagement] ${view.tag} - moreButton()")
                onMore()
            }
        }
        // Draws the starting icon; isChecked starts false, so the off drawable is shown unless the
        // state was set beforehand.
        refresh()
    }

    override fun refresh() {
        // When the screen is hidden nothing is redrawn, but isChecked is kept, so the next refresh
        // while showing applies it.
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    if (isChecked) {
                        val typedValue = TypedValue().also {
                            // Passing true resolves theme references, so resourceId points at the
                            // drawable chosen by the current theme.
                            activity.theme.resolveAttribute(
                                R.attr.hiveDeviceManagementButtonCheckOn,
                                it,
                                true
                            )
                        }
                        val drawable = ContextCompat.getDrawable(
                            activity,
                            typedValue.resourceId
                        )
                        checkButton?.setImageDrawable(drawable)
                    } else {
                        val typedValue = TypedValue().also {
                            activity.theme.resolveAttribute(
                                R.attr.hiveDeviceManagementButtonCheckOff,
                                it,
                                true
                            )
                        }
                        val drawable = ContextCompat.getDrawable(
                            activity,
                            typedValue.resourceId
                        )
                        checkButton?.setImageDrawable(drawable)
                    }
                    // Resyncs isActive before super.refresh so the base class draws from the same
                    // state as the icon.
                    isActive = isChecked
                    super.refresh()
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    /**
     * This overload is the one that reaches the base show, so onMore can find an
     * OnPersonalInfoListener.
     */
    fun show(listener: OnPersonalInfoListener?) {
        super.show(listener)
    }

    /**
     * With any other listener type, or none, tapping more does nothing.
     */
    internal fun onMore() {
        (listener as? OnPersonalInfoListener)?.onMore()
    }

    @Deprecated(
        message = "Override function",
        replaceWith = ReplaceWith(expression = "show(listener: OnPersonalInfoListener?)")
    )
    /**
     * Ignores its argument, so a listener passed through the base type is never stored.
     */
    override fun show(listener: OnBaseButtonListener?) {
        // do nothing
    }
}
