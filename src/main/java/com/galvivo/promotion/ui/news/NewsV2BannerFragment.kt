/*
 * Shows a list of news banners and handles taps on them. The two-argument constructor keeps the
 * menu and banners in fields and also saves them as JSON strings in the arguments. onCreate parses
 * those strings back when the fields are empty after the system recreates the fragment.
 * onCreateView builds a vertical list from the banners, and a tap logs the click, notifies the
 * activity's listener, and then opens the banner's link.
 */
package com.galvivo.promotion.ui.news

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.core.Scheme
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.R
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import org.json.JSONObject

class NewsV2BannerFragment : NewsV2Fragment {
    private var menu: PromotionNetwork.Menu? = null
    private var bannerList: ArrayList<BannerList.Banner>? = null

    /**
     * Android recreates fragments through this no-argument constructor; menu and bannerList then
     * come back from the arguments the other constructor saved.
     */
    constructor() : super()

    // Back Key 클릭 이벤트
    override fun onBackPressed() {
        // Back press closes the whole hosting activity, not just this fragment.
        activity?.finish()
    }

    constructor(menu: PromotionNetwork.Menu, bannerList: ArrayList<BannerList.Banner>?) : this() {
        this.menu = menu
        this.bannerList = bannerList
        arguments = Bundle().apply {
            putString("menu", menu.toString())
            // Each banner is saved as its webViewInfo.originJson text, which onCreate turns back
            // into a Banner. A null list stores null, so it is restored as null.
            putStringArrayList("bannerList", bannerList?.mapTo(ArrayList()) { it.webViewInfo.originJson.toString() })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Menu is null only when the instance came from the no-argument constructor, so the
        // fragment parses the arguments only after recreation.
        if (menu == null) {
            arguments?.getString("menu")?.let { menu = PromotionNetwork.Menu(JSONObject(it)) }
            bannerList = arguments?.getStringArrayList("bannerList")?.mapTo(ArrayList()) {
                BannerList.Banner(JSONObject(it))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val act = activity
        if (act != null) {
            val rootView = inflater.inflate(R.layout.news_banner_fragment, container, false) as ViewGroup
            val recyclerView = rootView.findViewById<View>(R.id.promotion_news_banner_listView) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(act)
            val adapter = NewsV2BannerRecyclerViewAdapter(act, bannerList)
            adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View?, position: Int) {
                    // The adapter shows this same list, so position picks the banner that was
                    // tapped.
                    bannerList?.get(position)?.let { banner ->
                        PromotionNetwork.newsLogClickAPI(banner.webViewInfo) {}
                        NewsV2Activity.buttonClickedListener?.onBanner(banner)
                        when (Uri.parse(banner.link).scheme){
                            "intent", "interwork" -> {
                                // 외부 scheme 은 scheme 이벤트로 전달
                                NewsV2Activity.schemeEventFunc.invoke(Scheme(banner.link))
                            }
                            else -> {
                                (act as NewsV2Activity).addView(
                                    banner.viewType,
                                    banner.link
                                )
                            }
                        }
                    }
                }
            })

            recyclerView.adapter = adapter
            return rootView
        }
        // With no activity attached, no list is built and the base class view is returned instead.
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
