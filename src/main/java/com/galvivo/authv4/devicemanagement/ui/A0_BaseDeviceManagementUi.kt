/*
 * Runs a device-management screen inside a HiveUiActivity. show() launches that activity with this
 * object as its lifecycle handler. The lifecycle callbacks then load the layout, bind the close,
 * active and cancel buttons, and keep isShowing, launchActivity and isActive in step with the
 * activity. Button taps, back presses and an unrequested destroy all end in onClose, onCancel or
 * onActive. These post to the main thread and pass the event to the listener, or finish the
 * activity when no listener is set. refresh() repaints the active button from isActive, but only
 * after onCreate has set launchActivity and isShowing.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * onCreate can run again on this same object after a recreate, so fields such as isActive keep
 * their values across it.
 */
abstract class A0_BaseDeviceManagementUi(
    private val parentActivity: Activity,
    @LayoutRes private val layoutResId : Int,
) : OnActivityLifecycle() {
    // 로그 출력용 실제 클래스 이름
    protected val tag = this::class.java.simpleName
    /**
     * A null listener means every button and back press falls back to finish().
     */
    protected open var listener: OnBaseButtonListener? = null

    /**
     * Held only from onCreate to onDestroy; while it is null, refresh() and finish() do nothing.
     */
    protected var launchActivity: Activity? = null

    var isShowing: Boolean = false
        protected set

    /**
     * Changing this has no visible effect until refresh() runs.
     */
    var isActive: Boolean = false
        protected set

    // xml id
    protected var closeButton: AppCompatImageView? = null
    protected var activeButton: TextView? = null
    protected var cancelButton: TextView? = null

    /**
     * isShowing turns true in onCreate, not here, so the check only blocks launches once the
     * activity has been created.
     */
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")
        if (!isShowing) {
            this.listener = listener
            // HiveUiActivity 화면 스타일 지정
            val intent = Intent().putExtra(HiveUiActivity.HIVE_UI_ACTIVITY_CHILD_STYLE, "DeviceManagement")
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }

    @CallSuper
    open fun onCancel() {
        // Posting defers the callback until the current touch or lifecycle call returns. A set
        // listener handles the cancel on its own; finish() runs only when the listener is null.
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: finish()
        }

    }

    @CallSuper
    open fun onClose() {
        // Same rule as onCancel: the listener handles the close, or the activity finishes when
        // there is none.
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: finish()
        }
    }
    @CallSuper
    open fun onActive() {
        // Same rule as onCancel, for the active button.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive() ?: finish()
        }
    }

    @CallSuper
    open fun finish() {
        launchActivity?.let { it.finish() }
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")

        // 실행된 Activity 보관
        launchActivity = activity

        // 화면 보임 처리 (show() 중복 호출로 Activity 를 2회 이상 실행하지 않도록 한다.)
        isShowing = true

        // The layout must be set before the findViewById calls below, or they find nothing.
        activity.setContentView(layoutResId)

        // 사용 될 Object 설정 및 Listener 등록
        closeButton = (activity.findViewById<View>(R.id.hive_device_management_button_close) as? AppCompatImageView)?.apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] $tag - closeButton()")
                onClose()
            }
        }
        activeButton = (activity.findViewById<View>(R.id.hive_device_management_active_button) as? TextView)?.apply {
            // isActive starts from the button's enabled state in the layout and is kept across a
            // recreate. refresh() reads it right after.
            if (!isRecreated) {
                this@A0_BaseDeviceManagementUi.isActive = isEnabled
            }
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - activeButton()")
                onActive()
            }
        }
        cancelButton = (activity.findViewById<View>(R.id.hive_device_management_cancel_button) as? TextView)?.apply {
            // The pressed colour is white at alpha 0x75 out of 0xFF, so the button is lightened,
            // not covered.
            setTouchEffect(color = Color.argb(0x75, 255, 255, 255)) {
                Logger.d("[DeviceManagement] $tag - cancelButton()")
                onCancel()
            }
        }

        // 현재 값으로 갱신한다.
        refresh()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")

        // isCalledFinish and isRecreated come from OnActivityLifecycle. Any other destroy is
        // reported to the listener as a close.
        if (!isCalledFinish && !isRecreated) {
            // 자발적으로 Finish 를 부른게 아니라면 닫기 처리를 하자 (화면 회전 등은 제외)
            onClose()
        }

        // ui 처리 완료
        isShowing = false
        // Activity reference 만 제거
        launchActivity = null
    }

    // 뒤로 가기 버튼 경우 처리, 취소 처리로 넘겨주자
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")

        onCancel()
        // Returning true reports the press as handled; closing is left to onCancel.
        return true
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")

        // The rebuild goes through onDestroy and onCreate again. isRecreated keeps that pass from
        // reporting a close or re-reading isActive from the layout.
        activity.recreate()
    }

    @CallSuper
    open fun refresh() {
        Logger.d("[DeviceManagement] $tag - refresh()")

        if (!isShowing) {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
            return
        }

        // 실행된 Activity 가 없으면 갱신하지 않는다.
        val launchActivity = launchActivity ?: return

        // Lets refresh() be called from any thread, since the view updates must run on the UI
        // thread.
        launchActivity.runOnUiThread {
            if(isActive){
                activeButton?.isEnabled = true
                // With resolveRefs true, resourceId holds the drawable that the theme assigns to
                // the attribute, and getDrawable then loads it.
                var typedValue = TypedValue()
                launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, typedValue, true)
                val drawable = ContextCompat.getDrawable(launchActivity, typedValue.resourceId)
                activeButton?.background = drawable
                // A fresh TypedValue keeps the colour lookup apart from the drawable lookup.
                typedValue = TypedValue()
                launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, typedValue, true)
                val color = ContextCompat.getColor(launchActivity, typedValue.resourceId)
                activeButton?.setTextColor(color)

            }else{
                activeButton?.isEnabled = false
                var typedValue = TypedValue()
                launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, typedValue, true)
                val drawable = ContextCompat.getDrawable(launchActivity, typedValue.resourceId)
                activeButton?.background = drawable
                typedValue = TypedValue()
                launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, typedValue, true)
                val color = ContextCompat.getColor(launchActivity, typedValue.resourceId)
                activeButton?.setTextColor(color)

            }
        }
    }
}
