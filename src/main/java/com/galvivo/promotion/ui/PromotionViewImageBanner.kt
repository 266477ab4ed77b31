/*
 * Shows a promotion banner as a single image rather than web content. The banner layout is
 * inflated into this view, its web view and spinner are hidden, and the view stays invisible until
 * show() finishes a Glide load. That load picks a portrait or landscape URL and falls back to the
 * generic one. Touch listeners on the force container and the close button animate a pressed state
 * and report a release inside the control once through buttonClickedListener. An image tap goes to
 * promotionViewImageBannerListener with a one-second guard, and text sizes are derived from the
 * force button's measured height at pre-draw time.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.bumptech.glide.Glide
import com.galvivo.core.Logger
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.DataSource

class PromotionViewImageBanner : PromotionView {
    /**
     * These lateinit views are assigned during onCreateView (forceBtn, forceTextView and closeBtn
     * inside drawOutline), so reading them before that throws.
     */
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var imageView: ImageView
    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView

    /**
     * These pressed flags make each on or off animation start only when the state changes, not on
     * every MOVE event.
     */
    private var isOnForce: Boolean = false
    private var isOnClose: Boolean = false

    /**
     * Set only by addViewSelf; the Glide callbacks make it visible together with the banner.
     */
    var targetMainLayout: FrameLayout? = null
    /**
     * Assigned to this at the end of onCreateView; while it is still null, the visibility changes
     * in the Glide callbacks do nothing.
     */
    var imageBannerInstance: PromotionViewImageBanner? = null
    var promotionViewImageBannerListener: PromotionViewImageBannerListener? = null

    /**
     * -1 means no period was given; updateForceTextIfBanner treats any value outside 1..7 as 1,
     * which leaves the force text as the layout sets it.
     */
    private var mDontShowAgainPeriod : Int = -1

    companion object {
        /**
         * Milliseconds, compared against SystemClock.elapsedRealtime differences.
         */
        private const val MIN_CLICK_INTERVAL = 1000L
    }

    /**
     * Starts at 0, so the first tap passes once the device has been up for at least 1000 ms.
     */
    private var mLastClickTime: Long = 0

    //****************************************************
    //**                region start Listener           **
    //****************************************************
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        // A null argument is ignored, so this setter can replace a listener but never clear one.
        listener?.let {
            promotionViewImageBannerListener = it
        }
    }

    interface PromotionViewImageBannerListener {
        /**
         * Called from the image view's ACTION_UP handler after the click-interval check passes.
         */
        fun onTouch(webViewInfo: WebViewInfo)
        /**
         * Called only when the image is ready; a failed load calls buttonClickedListener.onClose
         * instead.
         */
        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }


    //****************************************************
    //**                region start Constructors       **
    //****************************************************
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(
        activity,
        webViewInfo,
        showAlways
    )

    /**
     * The body reads forceTextView, so drawOutline must already have assigned it when this runs,
     * or the lateinit access throws.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String, dontShowAgainPeriod:Int)
            : this(activity, webViewInfo, showAlways) {
        mDontShowAgainPeriod = dontShowAgainPeriod
        updateForceTextIfBanner(webViewInfo, forceTextView, dontShowAgainPeriod)
    }

    //****************************************************
    //**                region start Create View        **
    //****************************************************
    override fun onCreateView(url: String) {
        // Inflation uses the resource context, while the view ids below are resolved against
        // mActivity.
        val context = mActivity.getResourceContext()
        // With a non-null root, inflate attaches the layout to this view and returns the root, so
        // mRoot is this view.
        mRoot = inflate(
            context,
            Resource.getLayoutId(context, "promotion_view_banner"),
            this
        ) as PromotionView

        // Must be assigned before setupImageView, which attaches the tap listener to it.
        imageView =
            mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))

        // 이미지 배너는 WebView를 표시하지 않는다.
        mWebView = HiveWebView(mActivity)

        remainTimeTitleTextView =
            mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView =
            mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        // Order matters: setupImageView needs imageView, drawRemainTimeLayout needs both text
        // views, drawOutline assigns forceBtn, and setAutoTextSize then reads forceBtn from its
        // listener.
        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()

        imageBannerInstance = this

        // An INVISIBLE view still takes part in layout, so forceBtn gets a measured height for
        // setAutoTextSize while the banner waits for its image.
        visibility = INVISIBLE
    }

    // 새로 만들지 않고 레이아웃의 웹뷰를 숨겨서 반환한다.
    override fun onCreateWebView(): HiveWebView {
        // Returns the web view already in the inflated layout and hides it, instead of creating a
        // new one.
        val webView =
            mRoot.findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.visibility = View.GONE
        return webView
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    //****************************************************
    //**                region start Util               **
    //****************************************************
    fun addViewSelf(mMainLayout: FrameLayout) {
        // Only stores the layout so show() can make it visible; it does not add this view to it.
        targetMainLayout = mMainLayout
    }

    override fun show() {
        // Example: in portrait with portImageUrl blank, the chain falls to bannerDetail.imageUrl;
        // with a non-blank portImageUrl, that URL is used.
        val imageUrl = when (Util.isPortrait(mActivity)) {
            true -> mWebViewInfo.bannerDetail?.portImageUrl
            else -> mWebViewInfo.bannerDetail?.landImageUrl
        }.let {
            if (it.isNullOrBlank()) {
                mWebViewInfo.bannerDetail?.imageUrl
            } else {
                it
            }
        }
        // skipMemoryCache(false) keeps the memory cache on; timeout(3000) limits the request to
        // 3000 ms.
        Glide.with(mActivity)
            .load(imageUrl)
            .skipMemoryCache(false)
            .timeout(3000)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The banner is still made visible and then closed through
                    // buttonClickedListener; returning false lets Glide go on to hand the failure
                    // to the target.
                    Logger.w(TAG, "show($imageUrl) onLoadFailed()\nGlideException: $e")
                    // 이미지 로딩 실패
                    targetMainLayout?.visibility = View.VISIBLE
                    imageBannerInstance?.visibility = View.VISIBLE
                    buttonClickedListener?.onClose()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the drawable into imageView itself.
                    Logger.d(TAG, "show($imageUrl) onResourceReady()\n")
                    // 이미지 로딩 complete.
                    targetMainLayout?.visibility = View.VISIBLE
                    imageBannerInstance?.visibility = View.VISIBLE
                    promotionViewImageBannerListener?.onLoadingComplete(mWebViewInfo)

                    return false
                }
            })
            .into(imageView)
    }

    private fun drawRemainTimeLayout() {
        // Only the exact lowercase "y" shows the remaining-time row; the comparison is
        // case-sensitive.
        if (!TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) {
            return
        }

        // Both message and time must be non-blank; otherwise the layout keeps its row at the
        // visibility set in XML.
        if (mWebViewInfo.bannerDetail?.eventPeriod?.message.isNullOrBlank() ||
            mWebViewInfo.bannerDetail?.eventPeriod?.time.isNullOrBlank()) {
            return
        }

        val remaingTimeLayout =
            mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))

        remaingTimeLayout.visibility = View.VISIBLE
        remainTimeTitleTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.time
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceButtonContainer = findViewById<ConstraintLayout>(
            Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))

        forceBtn =
            findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView =
            findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))

        // DOWN shows the pressed state, MOVE switches it as the finger crosses the container
        // bounds, and UP inside reports the action; other actions such as CANCEL return false and
        // are not consumed.
        forceButtonContainer.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // If MOVE already left the bounds, isOnForce is false here and the release
                    // does nothing; UP never plays the off animation.
                    if (isOnForce) {
                        isOnForce = false
                        if (isViewInside(view, event) && buttonClickedListener != null) {
                            buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                            buttonClickedListener?.onClose()
                            // buttonClickedListener is shared with the close button, so clearing
                            // it makes force and close report at most once between them.
                            buttonClickedListener = null
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, event)) { // move 안에 들어 왔을 때
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) { // move 밖으로 나갔을 때
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }

                else -> return@setOnTouchListener false
            }
            true
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same pressed-state pattern as the force container, but a release inside only calls
        // onClose.
        closeBtn.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(view, event) && buttonClickedListener != null) {
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, event)) { // move 안에 들어 왔을 때
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) { // move 밖으로 나갔을 때
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * A new animated drawable is created on each call; if create returns null, the image stays as
     * it was but the text color still changes.
     */
    private fun startForceOnAnimation() {
        val forceOnDrawableResId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animatableCompatForce = AnimatedVectorDrawableCompat.create(mActivity, forceOnDrawableResId)
        animatableCompatForce?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(Resource.getColor(mActivity,
            "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun startForceOffAnimation() {
        val forceOffDrawableResId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animatableCompatForce = AnimatedVectorDrawableCompat.create(mActivity, forceOffDrawableResId)
        animatableCompatForce?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        forceTextView.setTextColor(Resource.getColor(mActivity,
            "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * The close button has no label, so only its drawable is swapped.
     */
    private fun startCloseOnAnimation() {
        val closeDrawableResId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animatableCompatClose = AnimatedVectorDrawableCompat.create(mActivity, closeDrawableResId)
        animatableCompatClose?.let{
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    private fun startCloseOffAnimation() {
        val closeDrawableResId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animatableCompatClose = AnimatedVectorDrawableCompat.create(mActivity, closeDrawableResId)
        animatableCompatClose?.let{
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        // Wrapping content lets the child layout size itself to the loaded image.
        mRoot.findViewById<ConstraintLayout>(
            Resource.getViewId(mActivity, "promotion_view_banner_child_layout")
        ).also {
            it.layoutParams.width = LayoutParams.WRAP_CONTENT
            it.layoutParams.height = LayoutParams.WRAP_CONTENT
        }

        mRoot.findViewById<PromotionCustomViewRoundedCorner>(
            Resource.getViewId(mActivity, "promotion_view_banner_child_layout_top")
        ).visibility = GONE
        mRoot.findViewById<WebView>(Resource.getViewId(mActivity, "promotion_view_custom_webview")).visibility =
            GONE

        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_spinner?.visibility = GONE

        // Every event is consumed and only UP is acted on. Example: a tap accepted at 5000 ms
        // blocks one at 5600 ms (a 600 ms gap), and since a rejected tap does not update
        // mLastClickTime, a tap at 6100 ms passes.
        imageView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // mis-clicking prevention, using threshold for 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < MIN_CLICK_INTERVAL) {
                        return@setOnTouchListener false
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    promotionViewImageBannerListener?.onTouch(mWebViewInfo)
                }
            }
            true
        }

        imageView.visibility = View.VISIBLE
    }


    /**
     * Clears the children and rebuilds from scratch, which reassigns every lateinit view and
     * starts a new image load. isOnForce, isOnClose and mLastClickTime keep their values; a null
     * mUrl becomes an empty string.
     */
    override fun reCreate() {
        removeAllViewsInLayout()

        onCreateView(mUrl ?: "")
        show()
    }

    /**
     * Coordinates are relative to the view, and the edges count as inside: x equal to
     * measuredWidth is inside, while x = -1 or a null view is outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return (!(v == null || e.x < 0) && !(e.y < 0)
                && !(e.x > v.measuredWidth) && !(e.y > v.measuredHeight))
    }

    private fun setAutoTextSize() {
        // While forceBtn has not been measured, the listener returns true and stays registered;
        // once sized, it removes itself and returns false to cancel that frame so the next one
        // draws with the new sizes.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw() : Boolean {
                    if (forceBtn.measuredHeight == 0) {
                        // The view isn't ready yet, wait for the next pre-draw.
                        return true
                    }

                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    /**
                     * com_galvivo_sdk_ui_is_tablet (bool) 리소스로 기기 종류를 분별해서 UI를 표시한다.
                     */
                    val isTabletUI =
                        resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool",
                                mActivity.packageName))
                    val heightReductionRate = if (isTabletUI) 0.55f else 0.46f
                    val widthReductionRate = if (isTabletUI) 0.90f else 0.86f

                    // Example on a phone: a 120 px button gives 120 × 0.46 = 55.2 px, or 18.4 sp
                    // at scaledDensity 3. The remaining-time texts then get 18.4 × 0.86 ≈ 15.82
                    // sp, because the textSize setter takes sp.
                    var textSize = (forceBtn.measuredHeight) * heightReductionRate
                    textSize /= resources.displayMetrics.scaledDensity
                    forceTextView.textSize = textSize
                    remainTimeTitleTextView.textSize = textSize * widthReductionRate
                    remainTimeTextView.textSize = textSize * widthReductionRate
                    return false
                }
            })
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Registers a new pre-draw listener, since the force button's height can change with the
        // new configuration.
        setAutoTextSize()

        // Reapplies the period string from the current resources after the configuration change.
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    private fun updateForceTextIfBanner(
        webViewInfo: WebViewInfo,
        forceTextView: TextView,
        dontShowAgainPeriod: Int
    ) {
        // Only a typeWebView of "banner" gets period text; other types keep the layout's text.
        if (webViewInfo.typeWebView == "banner") {
            // Example: a period of 3 selects the period_3 string, while 0, -1 or 8 are treated as
            // 1, map to null and leave the text unchanged.
            val dayResNameId = when(if (dontShowAgainPeriod in 1..7) dontShowAgainPeriod else 1) {
                7 -> "hive_promotion_style_banner_dont_show_again_period_7"
                6 -> "hive_promotion_style_banner_dont_show_again_period_6"
                5 -> "hive_promotion_style_banner_dont_show_again_period_5"
                4 -> "hive_promotion_style_banner_dont_show_again_period_4"
                3 -> "hive_promotion_style_banner_dont_show_again_period_3"
                2 -> "hive_promotion_style_banner_dont_show_again_period_2"
                1 -> null
                else -> null
            }
            if (dayResNameId != null) {
                // If the string lookup returns null, the current text is kept.
                Resource.getString(mActivity, dayResNameId)?.let {
                    forceTextView.text = it
                }
            }
        }
    }


}
