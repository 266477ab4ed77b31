package com.galvivo.promotion.ui.news

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.galvivo.core.Scheme
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import kotlin.concurrent.thread

/**
 * The news screen: asks the dashboard navigation for its first menu, then that menu's banner list,
 * and shows it in NewsV2BannerFragment. A banner's page opens over the list through addView.
 */
class NewsV2Activity : FragmentActivity() {
    interface ButtonClickedListener {
        fun onBanner(banner: BannerList.Banner)
    }

    companion object {
        /** Told of every banner the player clicks. */
        var buttonClickedListener: ButtonClickedListener? = null
        /** Handles the intent and interwork links of banners. */
        var schemeEventFunc: (Scheme) -> Boolean = { false }
    }

    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(root)
        thread {
            val menu = PromotionNetwork.navigation().menuList?.minByOrNull { it.order }
            val banners = menu?.let { PromotionNetwork.bannerList(it.promotionType, it.bannerType).bannerList }
            runOnUiThread {
                when {
                    isFinishing || isDestroyed -> Unit
                    menu == null -> finish()
                    else -> supportFragmentManager.beginTransaction().replace(root.id, NewsV2BannerFragment(menu, banners)).commitAllowingStateLoss()
                }
            }
        }
    }

    /** Opens link over the list: in a frame for viewType "frame", otherwise full screen. */
    fun addView(viewType: String, link: String) {
        val view: PromotionView = if (viewType == "frame") PromotionViewFrame(this, link) else PromotionViewFullscreen(this, link, true)
        view.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onForce(type: String, pid: Int) {}
            override fun onClose() {
                root.removeView(view)
            }
        })
        view.show()
        root.addView(view)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An opened page closes first, then the shown fragment decides.
        val top = root.getChildAt(root.childCount - 1)
        when {
            top is PromotionView && top.getWebView().canGoBack() -> top.getWebView().goBack()
            top is PromotionView -> root.removeView(top)
            else -> (supportFragmentManager.findFragmentById(root.id) as? NewsV2Fragment)?.onBackPressed() ?: finish()
        }
    }
}
