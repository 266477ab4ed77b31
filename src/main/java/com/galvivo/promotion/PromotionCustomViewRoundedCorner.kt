/*
 * Rounds the corners of whatever the frame holds, using a radius read once when the view is built.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.galvivo.ui.Resource

/** A frame that clips its children to rounded corners. */
class PromotionCustomViewRoundedCorner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        // The radius is the dimen promotion_rounded_corner_radius, in pixels.
        val radius = Resource.getDimensionPixelSize(context, "promotion_rounded_corner_radius").toFloat()
        outlineProvider = object : ViewOutlineProvider() {
            // Uses the view's size at the moment it is asked, so a resized view keeps its rounded
            // corners.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        // Without this, the outline only shapes the shadow and the children are not clipped.
        clipToOutline = true
    }
}
