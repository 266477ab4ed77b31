/*
 * A ScrollView that caps its height: android:maxHeight is read at construction, and onMeasure
 * rewrites the height spec before ScrollView measures.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** ScrollView that grows with its content up to maxHeight (android:maxHeight, px; 0 = no limit). */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {
    var maxHeight: Int = 0
        set(value) {
            field = value
            // Measures again so a new cap takes effect at once.
            requestLayout()
        }

    init {
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxHeight)).apply {
            maxHeight = getDimensionPixelSize(0, 0)
            recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a cap the spec becomes AT_MOST: a parent EXACTLY 800 with maxHeight 500 gives
        // AT_MOST 500, so shorter content shrinks the view; UNSPECIFIED gives AT_MOST maxHeight.
        val spec = if (maxHeight > 0) {
            val size = MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.makeMeasureSpec(
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight else minOf(size, maxHeight),
                MeasureSpec.AT_MOST
            )
        } else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, spec)
    }
}
