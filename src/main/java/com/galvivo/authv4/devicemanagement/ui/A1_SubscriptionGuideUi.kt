/*
 * Subscription-guide screen that adds a help popup to the base device-management UI. The question
 * button shows the popup board, and the board's own close button hides it. isPopupBoardVisible
 * mirrors the board's state so that onCreate can restore it after a recreate. Back presses close
 * an open board before they fall through to cancel.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

class A1_SubscriptionGuideUi(parentActivity : Activity) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a1_subscription_guide){

    /**
     * Bound in each onCreate, because a recreate brings a new view tree.
     */
    private var popupBoard: ConstraintLayout? = null
    /**
     * Kept on the object rather than in the views, so an open popup stays open after a rotation.
     */
    private var isPopupBoardVisible = false
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // super.onCreate sets the layout, which the lookups below need.
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_popup_board) as ConstraintLayout).apply {
            // Returning true consumes every touch on the board, so taps on it do not reach the
            // views behind it.
            setOnTouchListener { _, _ -> true }
            visibility = if (isPopupBoardVisible) View.VISIBLE else View.GONE
        }.also {
            popupBoard = it
        }

        // 설명 버튼 클릭 처리
        (activity.findViewById<View>(R.id.hive_device_management_button_question) as ImageView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - questionButton()")
                isPopupBoardVisible = true
                popupBoard?.visibility = View.VISIBLE
            }
        }

        // 설명창 클로즈 버튼
        (activity.findViewById<View>(R.id.hive_device_management_btn_close) as ImageView).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - questionButton()")
                isPopupBoardVisible = false
                popupBoard?.visibility = View.GONE
            }
        }

    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")

        // The first back press closes an open board, and the next one cancels the screen.
        if(popupBoard?.visibility == View.VISIBLE){
            isPopupBoardVisible = false
            popupBoard?.visibility = View.GONE
            return true
        }
        onCancel()
        return true
    }
}
