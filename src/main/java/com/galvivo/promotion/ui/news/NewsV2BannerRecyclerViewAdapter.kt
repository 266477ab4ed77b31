/*
 * Lists banners in a RecyclerView. onCreateViewHolder makes a full-width ImageView,
 * onBindViewHolder loads the banner's imageUrl with Glide and wires the click, and clicks go to
 * whichever listener setOnItemClickListener last set.
 */
package com.galvivo.promotion.ui.news

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvivo.protocol.promotionv2.newsv2.BannerList

/** One image row per banner; a click reports the row's position. */
class NewsV2BannerRecyclerViewAdapter(private val context: Context, private val bannerList: ArrayList<BannerList.Banner>?) :
    RecyclerView.Adapter<NewsV2BannerRecyclerViewAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(context).apply {
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        // With WRAP_CONTENT height, each row takes the image's aspect ratio.
        adjustViewBounds = true
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A null bannerList never reaches here, because getItemCount is 0 in that case.
        Glide.with(context).load(bannerList?.get(position)?.imageUrl).into(holder.imageView)
        // Both the position and the listener are read at click time, so moved rows report their
        // current index and a listener set after binding still gets the click.
        holder.imageView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = bannerList?.size ?: 0
}
