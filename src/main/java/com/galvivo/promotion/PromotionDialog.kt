/*
 * Shows a queue of promotion web views in a full-screen translucent dialog, one at a time. Each
 * view is built from the entry at the front of the list, chosen by the entry's appearance type or
 * style, and entries marked off for today are skipped. When a view closes (button or back key),
 * the next entry is pulled. When none is left, the listener gets needDialogClosed with success or
 * with the error of an invalid entry. The Builder sets optional hooks that createPromotionView
 * reads, so they must be set before show(). The companion keeps device state in Property: today
 * markers, a spot pid list reset daily, banner pids that expire after 1 to 7 days, and open
 * counts.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionCustomViewFullscreen
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewBanner
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so the Builder creates instances. The list passed in is the same
 * object the Builder received, and createPromotionView removes entries from its front, so the
 * caller's list shrinks as views are shown.
 */
class PromotionDialog private constructor(val activity: Activity, val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                                          val listener: PromotionDialogListener) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * custom setting
     */
    var isForced: Boolean = false
    /**
     * -1 means unset. saveDontShowAgainPeriodDataList turns any value outside 1..7 into 1, so an
     * unset period hides a banner for one day. The value is also handed to both banner view
     * classes.
     */
    var bannerDontShowAgainPeriod: Int = -1
    /**
     * Every read of this property in this class checks isInitialized first, so a dialog built
     * without setSchemeEventFunc still works.
     */
    lateinit var schemeEventFunc: ((Scheme)->Boolean)
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null
    var promotionWebChromeClient: WebChromeClient? = null
    /**
     * Called once per queued view with the entry and "on" or "off" from isForced, and the result
     * becomes that view's mPostdata. Views from showNewFullScreenView and showFrameView never get
     * post data.
     */
    lateinit var generatePostDataFunc: (( webViewInfo: PromotionView.WebViewInfo, forced: String )->String)

    /**
     * Holds the shown views as a stack: onBackPressed acts on the last child, and closeView clears
     * them all.
     */
    var mMainLayout: FrameLayout

    var queuePromotionView: LinkedList<PromotionView>? = LinkedList<PromotionView>()

    /** What the listener is told when no view is left: an invalid entry's error, else success. */
    private var closeResult = ResultAPI()

    /**
     * Because the dialog is not cancelable, the back key only reaches onBackPressed and never
     * cancels the dialog on its own.
     */
    init {
        setCancelable(false)

        setContentView(Resource.getLayoutId(context, "promotion_dialog"))

        // The container is looked up by the same resource name as the layout.
        mMainLayout = findViewById(Resource.getViewId(activity, "promotion_dialog"))

        // Repeated in onWindowFocusChanged, because the system bars can come back after focus is
        // lost.
        Util.hideSystemUI(window)
    }

    interface PromotionDialogListener {
        fun onDialogShow()
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI)
        /**
         * This overload is used only when closeView got a non-empty scheme; otherwise the
         * one-argument form is called.
         */
        fun needDialogClosed(result: ResultAPI, scheme: String)
    }

    /**
     * If no usable entry remains, the listener gets closeResult, and the dialog window is never
     * shown, so onDialogShow is not called.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        var promotionView: PromotionView? = createPromotionView()
        if ( promotionView != null ) {
            if (promotionView is PromotionViewImageBanner) {
                promotionView.addViewSelf(mMainLayout)
                mMainLayout.visibility = View.INVISIBLE

            }
            promotionView.show()
            mMainLayout.addView(promotionView)
        } else {
            listener.needDialogClosed(closeResult)
            return
        }
        if (mMainLayout.childCount == 0) {
            listener.needDialogClosed(ResultAPI())
            return
        }
        // The window appears only after a view is in the layout, and onDialogShow follows it.
        super.show()

        listener.onDialogShow()
    }

    /**
     * Replaces every shown view with a plain full-screen page. Its close button calls closeView,
     * which moves to the next queued entry rather than back to an earlier view.
     */
    fun showNewFullScreenView(url: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView( PromotionViewFullscreen(activity, url, false) )
    }

    fun showFrameView(url: String) {
        mMainLayout.removeAllViews()
        internalShowPromotionView(PromotionViewFrame(activity, url) )
    }

    /**
     * onForce is empty, so these ad-hoc views never save today markers or don't-show-again data.
     * Unlike queued views, they get no post data and no image banner listener.
     */
    private fun internalShowPromotionView(promotionView : PromotionView){
        promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onClose() {
                this@PromotionDialog.closeView()
            }

            override fun onForce(type: String, pid: Int) {
            }
        })

        if ( ::schemeEventFunc.isInitialized )
            promotionView.schemeEventFunc = schemeEventFunc

        promotionView.promotionWebChromeClient = promotionWebChromeClient
        promotionView.show()
        mMainLayout.addView(promotionView)
    }

    /**
     * Both dismiss methods close the window without calling the listener.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    /**
     * The back key first walks the top view's web history. With no history, or no web view, the
     * top view is removed. Removing the last view calls closeView, which shows the next entry or
     * reports closing. Each child is cast to PromotionView.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            val view = mMainLayout.getChildAt(mMainLayout.childCount - 1)
            if (view != null) {
                val webView = (view as PromotionView).getWebView()
                if (webView != null) {
                    if (webView.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        webView.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } else {
                    mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                }
            }

            if (mMainLayout.childCount == 0) {
                closeView()
            }
        }

        // On a non-cancelable Dialog, the default back handling does nothing more, so the dialog
        // stays open here.
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            Util.hideSystemUI(window)
        }
    }

    /**
     * Every shown view is dropped before the next entry is tried. With no entry left, closeResult
     * is reported: success, or the error stored by an invalid entry. A null or empty scheme picks
     * the one-argument callback.
     */
    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()
        val mercuryView = createPromotionView()
        if (mercuryView != null) {
            mercuryView.show()
            mMainLayout.addView(mercuryView)
        } else {
            if ( scheme == null || scheme.isEmpty() )
                listener.needDialogClosed(closeResult)
            else
                listener.needDialogClosed(closeResult, scheme)
        }
    }

    fun closeView(){
        closeView("")
    }

    /**
     * The remaining entries are left in the list, and success is reported even if closeResult
     * holds an error.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()
        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Pops entries from the front until one yields a view. Entries marked off for today, and
     * entries with an unknown type or style, are dropped and the loop goes on. An invalid entry
     * stops the scan: it stores the error in closeResult and returns null, leaving later entries
     * unshown. Example: [style "popup", style "fullscreen"] removes both and returns a
     * PromotionViewFullscreen.
     */
    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")
        val methodName = LoggerImpl.getCallMethodName(2)

        val todayStrToMemorize = Companion.getTodayYearMonthDate()

        var promotionView: PromotionView? = null
        var nextWebViewInfo: PromotionView.WebViewInfo? = null

        while (webViewInfoList.isNotEmpty()) {
            // The check comes before removing an entry, so a view is built from at most one entry
            // per call.
            if (promotionView != null)
                break

            nextWebViewInfo = webViewInfoList[0]
            webViewInfoList.removeAt(0)

            val savedType = nextWebViewInfo.appearance?.type

            // && binds tighter than ||, so an entry is invalid when its url is blank, or when both
            // style and appearance type are blank.
            if (nextWebViewInfo.url.isNullOrBlank() || nextWebViewInfo.style.isNullOrBlank() && savedType.isNullOrBlank() ) {
                LoggerImpl.w(TAG, "[Mercury::show] responseInit error : $nextWebViewInfo")
                val result = ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, nextWebViewInfo.toString())
                LoggerImpl.apiCallbackLog(TAG, methodName, result.toString())
                closeResult = result
                return null
            } else {
                // getTodayYearMonthDate never returns an empty string, so an entry with no stored
                // marker, which yields "", is never skipped here.
                if ( todayStrToMemorize == Companion.getOffAutoParams( nextWebViewInfo.typeWebView, nextWebViewInfo.pid ) ) {
                    LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                    // A marked entry is skipped unless isForced is set, and a marked "spot" entry
                    // is skipped even then.
                    if ( !isForced || nextWebViewInfo.typeWebView.equals("spot") )
                        continue
                }

                if ( nextWebViewInfo.appearance != null ) {
                    // When appearance is present, its type alone picks the class. "classic" maps
                    // to the older full-screen view and the style field is ignored.
                    when (savedType) {
                        "classic" -> promotionView = PromotionViewFullscreen(activity, nextWebViewInfo, if (isForced) "on" else "off")
                        "fullscreen" ->promotionView = PromotionCustomViewFullscreen(activity, nextWebViewInfo, if (isForced) "on" else "off")
                        "frame" -> promotionView = PromotionCustomViewBanner(activity, nextWebViewInfo, if (isForced) "on" else "off")
                        else -> continue
                    }
                } else {
                    when (nextWebViewInfo.style) {
                        "fullscreen" -> promotionView = PromotionViewFullscreen(activity, nextWebViewInfo, if (isForced) "on" else "off")
                        "frame" -> promotionView = PromotionViewFrame(activity, nextWebViewInfo.url)
                        "banner" -> {
                            // A web banner with use == 1 forces the older PromotionViewBanner even
                            // when bannerDetail is present.
                            var deprecated = nextWebViewInfo.webBanner != null && nextWebViewInfo.webBanner!!.use == 1

                            if ( !deprecated && nextWebViewInfo.bannerDetail != null )
                            {
                                promotionView = PromotionViewImageBanner(activity, nextWebViewInfo,
                                        if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                                promotionView.setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                            }
                            else
                                promotionView = PromotionViewBanner(activity, nextWebViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                            // Cross campaigns get their open count raised each time a banner view
                            // is built here.
                            if (nextWebViewInfo.typeCamp.equals("cross")) {
                                savePidOpenInfoJsonString(nextWebViewInfo.pid.toString())
                            }
                        }
                        else -> continue
                    }
                }

                // Every when branch either assigns promotionView or continues, so it is non-null
                // from here on.
                if ( ::schemeEventFunc.isInitialized )
                    promotionView!!.schemeEventFunc = schemeEventFunc

                if ( ::generatePostDataFunc.isInitialized ) {
                    promotionView!!.mPostdata = generatePostDataFunc( nextWebViewInfo, if(isForced) "on" else "off")
                }

                promotionView!!.promotionWebChromeClient = promotionWebChromeClient

                promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                    override fun onClose() {
                        this@PromotionDialog.closeView()
                    }

                    // Every type gets today's marker. In addition, a banner pid enters the period
                    // list and a spot pid enters the daily list, while "news" gets only the
                    // marker.
                    override fun onForce(type: String, pid: Int) {
                        memorizeOffAutoParams(type, pid)

                        if ( type == "banner" )
                            Companion.saveDontShowAgainPeriodDataList(pid.toString(), bannerDontShowAgainPeriod )
                        else if (type == "spot")
                            Companion.saveDontShowAgainPidList(pid.toString())
                    }
                })
            }
        }

        return promotionView
    }

    /**
     * Forwarded unchanged so views can report playback through the dialog.
     */
    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * Not a Dialog override, so the owner must call it. Each child is cast to PromotionView and
     * rebuilt.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")
        val count = mMainLayout.childCount
        for (i in 0 until count) {
            val view = mMainLayout.getChildAt(i)
            (view as PromotionView).reCreate()
        }
    }

    /**
     * The dialog is created right away, so its layout exists before any setter runs. Each setter
     * only writes a field, and build() returns that same instance every time.
     */
    class Builder(activity : Activity, webViewInfoList : ArrayList<PromotionView.WebViewInfo>,
                  listener: PromotionDialogListener){
        var promotionDialog : PromotionDialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setForced( isForced : Boolean ) : Builder {
            promotionDialog.isForced = isForced
            return this
        }

        fun setBannerDontShowAgainPeriod( period : Int ) : Builder {
            promotionDialog.bannerDontShowAgainPeriod = period
            return this
        }

        fun setSchemeEventFunc( f : ((Scheme)->Boolean) )   : Builder   {
            promotionDialog.schemeEventFunc = f
            return this
        }

        fun setImageBannerListener( listener : PromotionViewImageBanner.PromotionViewImageBannerListener ) : Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun setPromotionWebChromeClient( webChromeClient: WebChromeClient) : Builder {
            promotionDialog.promotionWebChromeClient = webChromeClient
            return this
        }

        fun setGeneratePostDataFunc( f : (( webViewInfo: PromotionView.WebViewInfo, forced: String )->String) ) : Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun build() : PromotionDialog {
            return promotionDialog
        }
    }

    companion object{
        val TAG = PromotionDialog::class.java.simpleName

        /**
         * Stored text that fails to parse is deleted and saved, so the next read starts empty.
         */
        private fun getDontShowAgainPidList(): JSONArray {
            val jsonStringList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            var jarray: JSONArray
            if ( jsonStringList.isNotEmpty() ){
                try {
                    jarray = JSONArray(jsonStringList)
                } catch ( e : Exception){
                    Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")
                    Property.INSTANCE.writeProperties()
                    jarray = JSONArray()
                }
            } else {
                jarray = JSONArray()
            }

            return jarray
        }

        /**
         * Returns only the pid strings. On a parse failure it returns an empty array but, unlike
         * the spot list, leaves the stored text as it is.
         */
        private fun getDontShowAgainPeriodPidList(): JSONArray {
            val jsonStringList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            var jarray: JSONArray
            if (jsonStringList.isNotEmpty()) {
                try {
                    jarray = JSONArray()
                    val jsonArrayPeriodData = JSONArray(jsonStringList)
                    for (i in 0 until jsonArrayPeriodData.length()) {
                        jarray.put(jsonArrayPeriodData.optJSONObject(i).optString("pid"))
                    }
                } catch (e: Exception) {
                    jarray = JSONArray()
                }
            } else {
                jarray = JSONArray()
            }

            return jarray
        }

        /**
         * Uses the default Calendar, so day boundaries follow the device's time zone.
         */
        private fun getYearAndDayOfYearFromMilliseconds(ms: Long): Pair<Int, Int> =
            Calendar.getInstance().run {
                timeInMillis = ms
                get(Calendar.YEAR) to get(Calendar.DAY_OF_YEAR)
            }

        /**
         * Rewrites the banner period list, keeping only entries whose period has not run out. On
         * any exception the stored data stays unchanged and only a log line is written.
         */
        private fun checkDontShowAgainPeriodData() {
            val savedDontShowAgainPeriodData = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")

            if (savedDontShowAgainPeriodData.isNotEmpty()) {
                try {
                    val newDontShowAgainPeriodData = JSONArray()
                    val todayY_N_dateOfY = getYearAndDayOfYearFromMilliseconds(System.currentTimeMillis())

                    val savedDontShowAgainPeriodDataListList =  JSONArray(savedDontShowAgainPeriodData)
                    val savedDontShowSize = savedDontShowAgainPeriodDataListList.length()

                    for ( i in 0 until savedDontShowSize ) {

                        val dontShowAgainPeriod = savedDontShowAgainPeriodDataListList.getJSONObject(i).optInt("period")
                        val clickedDate = savedDontShowAgainPeriodDataListList.getJSONObject(i).optLong("clickDate")

                        val clickedY_N_dateOfY = getYearAndDayOfYearFromMilliseconds( clickedDate )

                        // An entry is kept only while fewer than "period" days have passed, the
                        // days of each year changed counted in. For example, a click on day 100
                        // with period 3 stays on days 100 to 102 and is dropped on day 103.
                        val yearsDays = (clickedY_N_dateOfY.first until todayY_N_dateOfY.first)
                            .sumOf { if (GregorianCalendar().isLeapYear(it)) 366 else 365 }
                        // Example across a year end: a click on day 365 of a 365-day year gives
                        // yearsDays 365, so on day 2 of the next year, daysPassed is 2 - 365 + 365
                        // = 2.
                        val daysPassed = (todayY_N_dateOfY.second) - (clickedY_N_dateOfY.second) + yearsDays
                        if (daysPassed < dontShowAgainPeriod ) {
                            newDontShowAgainPeriodData.put(savedDontShowAgainPeriodDataListList.getJSONObject(i))
                        }
                    }

                    // Written back even when no entry was dropped.
                    Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", newDontShowAgainPeriodData.toString())
                    Property.INSTANCE.writeProperties()

                } catch (e: Exception) {
                    LoggerImpl.i("checkDontShowAgainPeriodData, exception : $e")
                }
            }
        }

        //save 될 리스트는 7일 이하로 저장되도록 한다.
        //해당 리스트에 저장될 경우, 정해진 날짜(dontShowAgainPeriod)에는 나오지 않도록 한다.
        private fun saveDontShowAgainPeriodDataList(pidStr: String, dontShowAgainPeriod: Int) {
            val savedDontShowAgainPeriodData = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")

            val newDontShowAgainPeriodData =
                    try {
                        // For example, 10, 0 and the unset -1 all become 1, not 7.
                        val period = if (dontShowAgainPeriod in 1..7) dontShowAgainPeriod else 1 //default 하루
                        val pidInfo = JSONObject().apply {
                            put( "pid", pidStr )
                            put( "period", period )
                            put( "clickDate", System.currentTimeMillis() )
                        }
                        if (savedDontShowAgainPeriodData.isNotEmpty()) {
                            // A pid already in the list is appended again, so the pid list can
                            // hold duplicates. A parse failure replaces the whole stored list with
                            // an empty array.
                            JSONArray(savedDontShowAgainPeriodData).put(pidInfo)
                        } else {
                            JSONArray().put(pidInfo)
                        }
                    } catch (e: Exception) {
                        JSONArray()
                    }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", newDontShowAgainPeriodData.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Appends without checking for duplicates. A parse failure saves an empty array, which
         * erases earlier pids. checkSavedToday clears this list on the first call of each new
         * date.
         */
        private fun saveDontShowAgainPidList(pidStr: String) {
            val savedDontShowAgainPidList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            val newSavedDontShowAgainPidList =
                    try {
                        if (savedDontShowAgainPidList.isNotEmpty()) {
                            JSONArray(savedDontShowAgainPidList).put(pidStr)

                        } else JSONArray().put(pidStr)

                    } catch (e: Exception) {
                        JSONArray()
                    }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_pid", newSavedDontShowAgainPidList.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * "banner" and "banner_detail" get the expiring period list, and every other type gets the
         * daily spot list.
         */
        fun getDontShowAgainPidListFromType(webViewTypeValue: String): JSONArray {
            // A new day clears the spot list and drops expired periods before they are sent.
            checkSavedToday()
            val dontShowPidList: JSONArray
            if (webViewTypeValue == "banner" || webViewTypeValue ==  "banner_detail") {
                dontShowPidList =  getDontShowAgainPeriodPidList()
            } else {
                dontShowPidList = getDontShowAgainPidList()
            }

            return dontShowPidList
        }

        /**
         * The key joins "offauto", the type and the pid, so banner 12 uses "offautobanner12".
         * Every "news" pid shares the key "offautonews0", so marking one news entry marks them
         * all. Other types store nothing, but the properties are still written.
         */
        fun memorizeOffAutoParams( typeWebView: String, pid: Int) {
            var value = getTodayYearMonthDate()
            var pidTmp = pid

            when (typeWebView) {
                "news" -> {
                    pidTmp = 0
                    Property.INSTANCE.setValue("offauto" + typeWebView + "0", value)
                }
                "spot", "banner" -> {
                    Property.INSTANCE.setValue("offauto" + typeWebView + pidTmp.toString(), value)
                }
            }

            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : $typeWebView, pid : $pidTmp, today : $value")

            Property.INSTANCE.writeProperties()
        }

        /**
         * Reads the same keys that memorizeOffAutoParams writes. Any other type returns "", so
         * entries of that type are never skipped as seen today.
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {
            var value = ""
            val key = "offauto" + typeWebView + pid
            when (typeWebView) {
                "news" -> {
                    val memorizeName = "offauto" + typeWebView + "0"
                    value = Property.INSTANCE.getValue(memorizeName) ?: return value
                }
                "spot", "banner" -> {
                    value = Property.INSTANCE.getValue(key) ?: return value
                }
            }
            return value
        }

        /**
         * Runs its work only on the first call of a new date: it drops the spot list, prunes
         * expired banner entries, and records the date. A spot pid is therefore hidden only until
         * the date changes.
         */
        fun checkSavedToday(){
            val savedDate = Property.INSTANCE.getValue("promotion.dont_show_pid_list_saved_date", "")
            val todayDate = getTodayYearMonthDate()

            LoggerImpl.i("checkSavedToday, savedToday : $savedDate, today : $todayDate")

            if ( savedDate != todayDate ) {
                Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")

                //하루에 한번 체크한다.
                checkDontShowAgainPeriodData()

                Property.INSTANCE.setValue("promotion.dont_show_pid_list_saved_date", todayDate)
                Property.INSTANCE.writeProperties()
            }
        }

        private fun getTodayYearMonthDate(): String {
            // Calendar.MONTH is zero-based, values are not zero-padded, and a "-" sits between
            // month and day, so no two dates give the same string. The result is only compared for
            // equality with other results of this function.
            return "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) +
                "-" + Calendar.getInstance().get(Calendar.DATE)
        }

        /**
         * Keeps one object per pid, with the count stored as a string. Example:
         * [{"pid":"5","count":"2"}] with "5" gives count "3", while "7" appends
         * {"pid":"7","count":"1"}. If the stored text fails to parse, the list is replaced by only
         * this pid with count "1".
         */
        private fun savePidOpenInfoJsonString(pidStr: String) {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            var newPidOpenInfoJsonArray = JSONArray()
            if (savedPidOpenInfoString.isEmpty()) {
                try {
                    val newJsonObject = JSONObject().apply {
                        put("pid", pidStr)
                        put("count", "1")
                    }
                    newPidOpenInfoJsonArray.put(newJsonObject)
                } catch (e: Throwable) { Logger.w( "savePidOpenInfoJsonString savedPidOpenInfoString.isEmpty() failed: $e" ) }
            } else {
                var isMatching = false
                try {
                    val previousSavedPidOpenInfoJsonArray = JSONArray(savedPidOpenInfoString)
                    val previousSavedPidOpenInfoJsonArraySize = previousSavedPidOpenInfoJsonArray.length()
                    //++count
                    for (position in 0 until previousSavedPidOpenInfoJsonArraySize) {
                        val jsonObject = previousSavedPidOpenInfoJsonArray.optJSONObject(position)
                        if (jsonObject != null) {
                            val savedPidStr = jsonObject.optString("pid")
                            if (savedPidStr == pidStr) {
                                jsonObject.put("count", (jsonObject.optInt("count") + 1).toString())
                                isMatching = true
                                break
                            }
                        }
                    }
                    newPidOpenInfoJsonArray = previousSavedPidOpenInfoJsonArray
                }
                catch (e: Throwable) {
                    Logger.w( "savePidOpenInfoJsonString failed: $e" )
                    newPidOpenInfoJsonArray = JSONArray()
                }
                //추가
                if(isMatching.not()){
                    try {
                        val newJsonObject = JSONObject().apply {
                            put("pid", pidStr)
                            put("count", "1")
                        }
                        newPidOpenInfoJsonArray.put(newJsonObject)
                    } catch (e: Throwable) { Logger.w( "savePidOpenInfoJsonString isMatching.not() failed: $e" ) }
                }
            }

            Property.INSTANCE.setValue("promotion.pid_open_info", newPidOpenInfoJsonArray.toString())
            Property.INSTANCE.writeProperties()

        }

        /**
         * Stored text that fails to parse is deleted and saved, and an empty array is returned.
         */
        fun getPidOpenInfo(): JSONArray {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            return if (savedPidOpenInfoString.isEmpty()) {
                JSONArray()
            } else {
                try {
                    JSONArray(savedPidOpenInfoString)
                } catch (e: Exception) {
                    Property.INSTANCE.removeValue("promotion.pid_open_info")
                    Property.INSTANCE.writeProperties()
                    JSONArray()
                }
            }
        }

        /**
         * Returns the stored count string for the pid. It returns "" when nothing is stored, when
         * the pid is absent, or when parsing fails.
         */
        fun getPidOpenCountString(pidStr: String): String {
            var result = ""
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            if (savedPidOpenInfoString.isEmpty()) {
                result = ""
            } else {
                try {
                    val previousSavedPidOpenInfoJsonArray = JSONArray(savedPidOpenInfoString)
                    val previousSavedPidOpenInfoJsonArraySize = previousSavedPidOpenInfoJsonArray.length()
                    for (position in 0 until previousSavedPidOpenInfoJsonArraySize) {
                        val jsonObject = previousSavedPidOpenInfoJsonArray.optJSONObject(position)
                        if (jsonObject != null) {
                            val savedPidStr = jsonObject.optString("pid")
                            if (savedPidStr == pidStr) {
                                result = jsonObject.optString("count")
                                break
                            }
                        }
                    }
                } catch( e : Throwable ){
                    Logger.w( "getPidOpenCountString failed: $e" )
                }

            }

            return result
        }
    }
}
