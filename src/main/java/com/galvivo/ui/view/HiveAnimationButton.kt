/*
 * An image view that fades to half opacity while pressed and hands clicks to a listener that can
 * be set or cleared at any time.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.galvivo.ui.effect.setVisibleEffect

/** Image button that fades while pressed and reports clicks to its OnClickedListener. */
class HiveAnimationButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    interface OnClickedListener {
        fun onClick()
    }

    private var onClickedListener: OnClickedListener? = null

    init {
        // The lambda reads the listener at click time, so one set after construction is used; with
        // none set a click does nothing.
        setVisibleEffect(1.0f, 0.5f) { onClickedListener?.onClick() }
    }

    fun setOnClickedListener(listener: OnClickedListener?) {
        onClickedListener = listener
    }
}
