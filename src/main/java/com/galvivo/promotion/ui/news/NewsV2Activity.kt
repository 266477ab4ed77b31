package com.galvivo.promotion.ui.news

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galvivo.core.Scheme
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import kotlin.concurrent.thread

/**
 * The news screen: a bar of the dashboard navigation's menus, in their order, over the banner list
 * of the chosen one (the first at the start), shown in NewsV2BannerFragment. Opening the screen is
 * counted for news and each banner listed is logged as opened. A banner's page opens over the list
 * through addView.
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
        val menuBar = LinearLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(menuBar)
            addView(root, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        PromotionNetwork.increaseCount(PromotionNetwork.IncreaseCountSupportType.NEWS)
        thread {
            val menus = PromotionNetwork.navigation().menuList?.sortedBy { it.order }
            runOnUiThread {
                when {
                    isFinishing || isDestroyed -> Unit
                    menus.isNullOrEmpty() -> finish()
                    else -> {
                        for (menu in menus) {
                            menuBar.addView(TextView(this).apply {
                                text = menu.title
                                setPadding(24, 16, 24, 16)
                                setOnClickListener { showMenu(menu) }
                            })
                        }
                        showMenu(menus[0])
                    }
                }
            }
        }
    }

    /** Asks for menu's banner list, logs each banner opened and shows the list. */
    private fun showMenu(menu: PromotionNetwork.Menu) {
        thread {
            val banners = PromotionNetwork.bannerList(menu.promotionType, menu.bannerType).bannerList
            banners?.forEach { PromotionNetwork.newsLogOpenAPI(it.webViewInfo) {} }
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    val fragment = NewsV2BannerFragment(menu, banners)
                    supportFragmentManager.beginTransaction().replace(root.id, fragment).commitAllowingStateLoss()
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
