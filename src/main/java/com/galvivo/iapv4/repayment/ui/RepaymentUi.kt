/*
 * Drives a repayment settlement screen hosted by HiveUiActivity, with RepaymentUi acting as that
 * activity's lifecycle callback object. show stores the caller's RepaymentListener and launches
 * the activity only while _isShowing is false. The activity's onCreate then inflates the layout,
 * binds the views and wires touch handlers that forward refresh, inquiry and start-game actions to
 * that listener. refresh reads every displayed value from RepaymentSource and applies it on the UI
 * thread, so callers update the source first and then call refresh. _isShowing and lunchActivity
 * are set in onCreate and cleared in onDestroy, and each lifecycle callback is then forwarded to
 * the optional activityLifecycle.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Logger
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

/**
 * Repayment 정산 화면 UI
 *
 * @constructor
 *
 * @param parentActivity 부모 엑티비티
 * @param dataSource 정산 화면 데이터 소스
 *
 */
class RepaymentUi(private val parentActivity: Activity,
                  private val dataSource: RepaymentSource,
                  var activityLifecycle: OnActivityLifecycle? = null) : OnActivityLifecycle()
{
    /**
     * 화면 표시 여부
     */
    fun isShowing() = _isShowing

    /**
     * 정산화면을 표시한 엑티비티
     */
    var lunchActivity: Activity? = null

    /**
     * Repayment 콜백 리스너
     */
    private var listener: RepaymentListener? = null

    /**
     * 화면 갂 변수들
     */
    private var _isShowing: Boolean = false
    /**
     * These are assigned only in onCreate, so refresh relies on the _isShowing guard to avoid
     * touching them before a screen exists.
     */
    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView
    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2Refresh: AppCompatImageView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView

    /**
     *
     * Repayment 정산화면 시작
     *
     * @param repaymentListener Repayment 콜백 리스너
     *
     */
    fun show(repaymentListener: (RepaymentListener)) {
        Logger.d("[RepaymentUi] show")

        // Only onCreate sets _isShowing, and the listener stored here is the one the adapter and
        // click handlers capture when the screen is built.
        if (!_isShowing) {
            listener = repaymentListener
            // Tags the launch with the child style "Repayment", and passing this registers
            // RepaymentUi to receive the activity's lifecycle callbacks.
            val intent = Intent().putExtra(HiveUiActivity.HIVE_UI_ACTIVITY_CHILD_STYLE, "Repayment")
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }

    /**
     * Repayment 정산화면 새로고침
     *
     * GuideTitle, GuideContent, CompleteCount, FullCount, CsCode, StartGame 버튼정보 새로고침한다.
     *
     */
    fun refresh() {
        Logger.d("[RepaymentUi] refresh")

        if (_isShowing) {
            // Does nothing when lunchActivity is null. runOnUiThread lets refresh be called from
            // any thread, since view updates must happen on the main thread.
            lunchActivity?.let { activity ->
                activity.runOnUiThread {
                    rectangle1Title.text = dataSource.guideTitle
                    rectangle1Content.text = dataSource.guideContent

                    val repaymentItem = activity.resources.getString(R.string.hive_repayment_repayment_item)
                    val cases = activity.resources.getString(R.string.hive_repayment_cases)
                    // For example, completeCount 3 and fullCount 5 give "<repayment item> (3/5
                    // <cases>)", built from the two localized strings.
                    rectangle2Title.text = "$repaymentItem (${dataSource.completeCount}/${dataSource.fullCount} $cases)"
                    // The adapter was built with the same dataSource, so this asks it to rebind
                    // all rows after the source changes.
                    rectangle2RecyclerViewAdapter.notifyDataSetChanged()
                    rectangle2CsCode.text = "CS Code : ${dataSource.csCode}"

                    rectangle2InquireButton.text = activity.resources.getString(R.string.hive_repayment_customer_support)
                    rectangle2StartGameButton.text = activity.resources.getString(R.string.hive_repayment_start_game)

                    // The start button is enabled only when dataSource.isFullComplete is true. The
                    // main-button background and white text are applied only in this branch.
                    if (dataSource.isFullComplete) {
                        rectangle2StartGameButton.isEnabled = true

                        // Theme attributes are resolved to resource ids first, so the drawable and
                        // color follow the active theme rather than fixed resources.
                        val hiveDefaultPopupMainButton = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, hiveDefaultPopupMainButton, true)
                        rectangle2StartGameButton.background = ContextCompat.getDrawable(activity, hiveDefaultPopupMainButton.resourceId)

                        val commonWhite = TypedValue()
                        activity.theme.resolveAttribute(R.attr.commonWhite, commonWhite, true)
                        rectangle2StartGameButton.setTextColor(ContextCompat.getColor(activity, commonWhite.resourceId))

                    } else {
                        rectangle2StartGameButton.isEnabled = false
                    }
                }
            }

        } else {
            Logger.d("[RepaymentUi] is not showing")
        }

    }

    /**
     *
     * 백버튼 누를시, true를 리턴하여 창닫기를 방지한다.
     *
     */
    override fun onBackPressed() = true

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // Storing the activity and raising _isShowing lets refresh act on this screen. onDestroy
        // resets both.
        lunchActivity = activity
        _isShowing = true

        activity.setContentView(R.layout.hive_repayment)

        rectangle1Title = activity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = activity.findViewById(R.id.hive_repayment_rectangle_1_content)

        rectangle2Title = activity.findViewById(R.id.hive_repayment_rectangle_2_title)
        rectangle2Refresh = activity.findViewById(R.id.hive_repayment_rectangle_2_refresh)
        // The refresh icon does not reload data itself. It only calls listener.onRefresh, leaving
        // the caller to update the source and then call refresh.
        rectangle2Refresh.setTouchEffect {
            listener?.onRefresh()
        }
        activity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view).apply {
            layoutManager = LinearLayoutManager(activity)
            // The adapter receives listener as it stands at this moment, so show must have stored
            // it before the activity is created.
            adapter = RepaymentItemViewAdapter(activity, dataSource, listener).also { rectangle2RecyclerViewAdapter = it }
        }

        rectangle2CsCode = activity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)
        rectangle2InquireButton = activity.findViewById(R.id.hive_repayment_rectangle_2_inquire_button)
        rectangle2InquireButton.setTouchEffect {
            listener?.onInquiry(dataSource.inquiryUrl)
        }
        rectangle2StartGameButton = activity.findViewById(R.id.hive_repayment_rectangle_2_start_game_button)
        rectangle2StartGameButton.setTouchEffect {
            // isFullComplete is checked again at tap time, so the tap does nothing unless the
            // source is complete. On success, the listener is notified before the activity
            // finishes.
            if (dataSource.isFullComplete) {
                listener?.onStartGame()
                activity.finish()
            }
        }


        // This is the first fill of the views from dataSource, and it runs only after every
        // lateinit view above is bound.
        refresh()

        // Forwarded last, so the outer callback sees the screen already built.
        activityLifecycle?.onCreate(activity, savedInstanceState)
    }

    override fun onDestroy(activity: Activity) {
        // listener.onDestroy is reported only when neither isCalledFinish nor isRecreated is set.
        // In every case, the showing state and activity reference are cleared afterwards, so later
        // refresh calls only log.
        if (!isCalledFinish && !isRecreated) listener?.onDestroy()
        _isShowing = false
        lunchActivity = null
        activityLifecycle?.onDestroy(activity)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // Recreating the activity rebuilds the screen for the new configuration instead of
        // adjusting the existing views.
        activity.recreate()
        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    /**
     * This and the callbacks below add nothing beyond forwarding to activityLifecycle, and they
     * skip the call when it is null.
     */
    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        activityLifecycle?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

}
