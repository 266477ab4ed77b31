/*
 * Builds a full-screen, dimmed dialog with one share button for each channel an invite can go out
 * on. The channels are installed messaging apps found by their launch intent, plus SMS and
 * clipboard copy, minus any types the configuration disables. In onCreate, init drains the
 * filtered queue into inflated PromotionUAShareButton views and places them in up to three rows
 * whose length depends on phone or tablet and orientation. Margins and popup width come from dimen
 * resources looked up by name. A tap goes through onClick to a send intent, the Facebook provider
 * module or the clipboard, each fed by getInviteString or getInviteLink, and then logs a SHARE
 * analytics event.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import java.util.LinkedList
import java.util.PriorityQueue
import java.util.Queue

/**
 * Shows the share choices for one invite message and link; isIdentifier decides whether each
 * channel's link gets its st query parameter.
 */
class PromotionUAShareDialog(
    private val activity:Activity,
    private val inviteMessage:String,
    private val inviteLink:String,
    private val isIdentifier:Boolean = true
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {
    /**
     * Each constant pairs a package name with a numeric identifier; the package is used both to
     * detect installation and to target the send intent, and the identifier is sent as the st
     * parameter and the analytics sns_type. DEFAULT, SMS and URL carry plain labels in place of a
     * package.
     */
    enum class SnsType (val value:Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),
        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android", 21)),
        WHATSAPP(Pair("com.whatsapp", 22)),
        FACEBOOK(Pair("com.facebook.katana", 23)),
        MESSENGER(Pair("com.facebook.orca", 24)),
        WECHAT(Pair("com.tencent.mm", 25))
        ;

        val identifier:Int
            get() = value.second

        val `package`:String
            get() = value.first

        companion object{
            /**
             * Matches by package string rather than constant name, so getEnum("com.whatsapp")
             * gives WHATSAPP, while any unmatched value, including "KAKAO", falls back to URL.
             */
            fun getEnum(value:String):SnsType{
                for( type in SnsType.values() ){
                    if (value == type.`package`)
                        return type
                }
                return URL
            }
        }
    }

    /** Told when the dialog closes. */
    interface PromotionShareListener {
        fun onPromotionShare(result: com.galvivo.ResultAPI)
    }

    companion object {
        /**
         * Separate request codes for the text chooser and the SMS intent, so a result handler can
         * tell the two launches apart.
         */
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }

    /**
     * Set in init to the same queue object as filteredInstallSnsTypeList, so removing from it
     * during layout also empties that list.
     */
    private var snsTypeQueue: Queue<SnsType>? = null

    private val installSnsTypeList: Queue<SnsType> by lazy {
        // SnsType is an enum, so the PriorityQueue keeps the lowest declaration ordinal at its
        // head. Iterating it with forEach, as the filtered list does, follows the heap's internal
        // array order, which the library does not promise to be sorted.
        val list:Queue<SnsType> = PriorityQueue()
        val manager = activity.packageManager
        for (type in SnsType.values()) {
            // A lookup that throws is treated like a missing app, and the type is skipped.
            try {
                if (manager.getLaunchIntentForPackage(type.`package`) != null) {
                    list.add(type)
                }
            } catch (e: Exception) {
            }
        }
        // SMS and clipboard copy are added unconditionally, so the queue always holds these two
        // before configuration filtering.
        list.add(SnsType.URL)
        list.add(SnsType.SMS)
        list
    }

    //설정으로 사용불가 리스트
    private val unsupportedUAShareTypeList:ArrayList<SnsType> by lazy {
        val list = ArrayList<SnsType>()
        // Entries are matched by constant name through valueOf, e.g. "LINE", not by package. An
        // unknown name throws IllegalArgumentException, which is logged and skipped, and a null
        // configuration leaves the list empty.
        Configuration.unsupportedUAShareType?.forEach {
            runCatching {
                list.add(SnsType.valueOf(it))
            }.onFailure { throwable ->
                LoggerImpl.d("[PromotionUAShareDialog] Failed enumValueOf($it)\n${throwable.message}")
            }
        }
        list
    }

    //설치된 어플 + 사용가능한
    private val filteredInstallSnsTypeList:Queue<SnsType> by lazy {
        // Copies into a LinkedList, dropping the types the configuration excludes. If the
        // configuration disables everything, totalCount in init becomes zero and no buttons are
        // built.
        val list = LinkedList<SnsType>()
        installSnsTypeList.forEach {
            if (unsupportedUAShareTypeList.contains(it).not())
                list.offer(it)
        }
        list
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val attributes = window?.attributes
        // The window attributes are read, changed and reassigned, because editing the returned
        // object alone does not reach the window until it is set back.
        attributes?.dimAmount = 0.8f
        window?.attributes = attributes
    }

    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the full invite text; the link carries the URL identifier when isIdentifier is
        // true.
        val clipData = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipboard.setPrimaryClip(clipData)
        val message = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun getInviteLink(snsType:SnsType):String{
        // With isIdentifier false, every channel gets the raw link unchanged.
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else inviteLink
    }

    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        // buildUpon keeps existing query parameters and adds st after them, so for KAKAO a link
        // ending in ?ref=a becomes ?ref=a&st=20.
        val uri = Uri.parse(inviteLink)
        val builder = uri.buildUpon()
        builder.appendQueryParameter("st", snsType.identifier.toString())
        return builder.build().toString()
    }

    private fun getInviteString(snsType: SnsType):String{
        val builder = StringBuilder()

        // With an empty message only the link is sent; otherwise a single newline separates
        // message and link.
        if (inviteMessage.isEmpty()) {
            builder.append(getInviteLink(snsType))
        } else {
            builder.append(inviteMessage)
            builder.append('\n')
            builder.append(getInviteLink(snsType))
        }
        return builder.toString()
    }

    private fun init() {

        snsTypeQueue = filteredInstallSnsTypeList
        // totalCount is captured before the loop because each iteration removes one element from
        // this same queue.
        val totalCount = snsTypeQueue?.size ?: 0

        val resources: Resources = activity.resources
        val packageName: String = activity.packageName

        // Both flags come from bool resources resolved by name in the host package. getIdentifier
        // returns 0 when a name is absent, and getBoolean then throws Resources.NotFoundException.
        val isTablet:Boolean = resources.getBoolean(resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", packageName))
        val isPortrait:Boolean = resources.getBoolean(resources.getIdentifier("com_galvivo_sdk_ui_is_portrait", "bool", packageName))

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))
        val contentLayout = findViewById<ConstraintLayout>(Resource.getViewId(activity, "promotion_ua_root"))

        // 바디 타이틀 설정
        val title = findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share"))
        title.text = Resource.getString("hive_promotion_share_title")

        //다이얼로그 X(close)
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(activity, "promotion_ua_share_btn_close_image"))
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener{
            override fun onClick() {
                dismiss()
            }
        })

        val bottomBodyRow1 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1")).apply {
            // Rows are cleared so that only the buttons built in this pass appear.
            this.removeAllViews()
        }
        val bottomBodyRow2 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2")).apply {
            this.removeAllViews()
        }
        val bottomBodyRow3 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3")).apply {
            this.removeAllViews()
        }

        for (i in 0 until totalCount) {

            val view = (View.inflate(activity, resources.getIdentifier("promotion_ua_dialog_btn", "layout", packageName), null) as FrameLayout)
            val button = view.findViewById<PromotionUAShareButton>(Resource.getViewId(activity, "promotion_ua_share_button"))

            // Queue order decides position: the i-th removed type becomes the i-th button.
            snsTypeQueue?.remove()?.let {
                button.setButtonSNSType(it)
            }

            // Every branch both places the view and yields the column count: phone portrait uses
            // rows of 3 across up to three rows, phone landscape rows of 5, and tablet rows of 4.
            // Buttons beyond the last row's share keep going into that last row. Row 1 keeps the
            // visibility set by the layout, while rows 2 and 3 are shown only when they receive a
            // button.
            val columnCount: Int = if (isTablet.not()) {
                //phone
                if (isPortrait) {
                    //portrait row3
                    if (i >= 6) {
                        bottomBodyRow3.addView(view)
                        bottomBodyRow3.visibility = View.VISIBLE
                    } else if (i >= 3) {
                        //portrait row2
                        bottomBodyRow2.addView(view)
                        bottomBodyRow2.visibility = View.VISIBLE
                    } else if (i < 3) {
                        //portrait row1
                        bottomBodyRow1.addView(view)
                    }
                    3
                } else {
                    // landscape row2
                    if (i >= 5) {
                        bottomBodyRow2.addView(view)
                        bottomBodyRow2.visibility = View.VISIBLE
                    } else if (i < 5) {
                        // landscape row1
                        bottomBodyRow1.addView(view)
                    }
                    5
                }
            } else {
                // tablet row2
                if (i >= 4) {
                    bottomBodyRow2.addView(view)
                    bottomBodyRow2.visibility = View.VISIBLE
                } else if (i < 4) {
                    // tablet row1
                    bottomBodyRow1.addView(view)
                }
                4
            }

            // The touch effect forwards to this dialog's onClick, which reads the button's
            // SnsType.
            button.setTouchEffect {
                onClick(button)
            }

            // The cast relies on the view having been added to a LinearLayout above; it was
            // inflated with no parent, so before addView it has no layout params.
            val params = view.layoutParams as LinearLayout.LayoutParams
            //share button marginLeft
            if (totalCount >= 3) {
                // Buttons that do not start a row get a left margin: on a portrait phone i=3 gives
                // 3%3=0 and no margin, while i=4 gives 1 and a margin. With fewer than three
                // buttons, each odd index gets the 2-button margin instead.
                if (i % columnCount != 0) {
                    val value = resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", packageName)
                    if (value > 0) params.setMargins(resources.getDimensionPixelSize(value), 0, 0, 0)
                }
            } else if (totalCount < 3) {
                if (i % 2 != 0) {
                    val value = resources.getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", packageName)
                    if (value > 0) params.setMargins(resources.getDimensionPixelSize(value), 0, 0, 0)
                }
            }
        }//for
        val params = contentLayout.layoutParams as ConstraintLayout.LayoutParams

        //share area marginTop
        var topMarginSize = 0
        val topMarginValue = resources.getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", packageName)
        // A dimen missing from the host package yields id 0, so the margin stays 0 instead of
        // throwing.
        if (topMarginValue > 0) {
            topMarginSize = resources.getDimensionPixelSize(topMarginValue)
        }

        //childViews marginLeft
        if (totalCount >= 3) {
            val res = resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", packageName)
            if (res > 0) {
                val leftMarginSize = resources.getDimensionPixelSize(res)
                setBottomBodyMargin(topMarginSize, leftMarginSize)
            }
        }

        //share area width
        if (totalCount >= 5 && !isTablet) { // phone display
            val value = resources.getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", packageName)
            if (value > 0) params.width = resources.getDimensionPixelSize(value)
        } else if (totalCount >= 4) {
            val value = resources.getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", packageName)
            if (value > 0) params.width = resources.getDimensionPixelSize(value)
        }
    }

    private fun sendSms() {
        val smsIntent = Intent(Intent.ACTION_SENDTO)
        smsIntent.data = Uri.parse("sms:")
        smsIntent.putExtra("sms_body", getInviteString(SnsType.SMS))
        // Launched from HiveActivity.recentActivity rather than the dialog's own activity, using
        // the SMS request code.
        HiveActivity.recentActivity.startActivityForResultCatching(smsIntent, REQUEST_CODE_SEND_SMS)
    }

    private fun sendText(snsType:SnsType) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
        intent.type = "text/plain"

        // A non-empty package restricts the send to that app; the chooser still wraps it, titled
        // from resources.
        snsType.`package`.let {
            if (it.isNotEmpty()) {
                intent.setPackage(it)
            }
        }

        val chooserTitle = Resource.getString("hive_promotion_share_selectapp")
        HiveActivity.recentActivity.startActivityForResultCatching(Intent.createChooser(intent, chooserTitle), REQUEST_CODE_SEND_TEXT)
    }

    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int){
        //바디버튼부분 뷰마진
        val topPaddingLayoutArray = ArrayList<LinearLayout>().apply {
            // Rows are found by the same numbered ids that init uses, 1 through 3.
            for (i in 1..3) {
                add(
                    findViewById(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row$i"))
                )
            }
        }

        for ((index,topPaddingLayout) in topPaddingLayoutArray.withIndex()){
            val params = topPaddingLayout.layoutParams as LinearLayout.LayoutParams
            // The first row gets no top margin, so spacing appears only between rows; all three
            // rows share the left margin.
            params.setMargins( targetLeftMarginSize , if(index == 0) 0 else targetTopMarginSize, 0, 0 )
        }
    }

    override fun onClick(v: View) {
        // The cast requires that only PromotionUAShareButton views reach this listener.
        val snsType = (v as PromotionUAShareButton).buttonSNSType

        when (snsType) {
            SnsType.KAKAO -> { //kakao
                sendText(snsType)
            }
            SnsType.LINE -> { //line
                sendText(snsType)
            }
            SnsType.WHATSAPP -> { //whatsapp
                sendText(snsType)
            }
            SnsType.FACEBOOK -> {
                // Facebook shares through the provider module, with link and message passed
                // separately. If the module is absent or is not a ProviderFacebook, the safe cast
                // leaves the tap with nothing to do but analytics.
                val module = HiveModuleManager.getHiveModule(ProviderFacebook::class.java.name)
                (module as? ProviderFacebook)?.shareDialog(activity, Uri.parse(getInviteLink(snsType)), inviteMessage)
            }
            SnsType.MESSENGER -> { //facebook messenger
                sendText(snsType)
            }
            SnsType.WECHAT -> { //WeChat
                sendText(snsType)
            }
            SnsType.SMS -> { //SMS
                sendSms()
            }
            SnsType.URL -> {
                copyClipBoard()
            }
            else -> {}
        }

        //!! analytics
        if( snsType != SnsType.DEFAULT) {
            // The event is sent for every non-DEFAULT tap, whether or not a share started, with
            // sns_type set to the numeric identifier, e.g. 13 for SMS.
            val eventValue = mapOf("sns_type" to snsType.identifier)
            AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE, eventValue)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The UI is built after super.onCreate. A second init run on the same dialog would find
        // the shared queue already drained and build no buttons.
        init()
    }

}
