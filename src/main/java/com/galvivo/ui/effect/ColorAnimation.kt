package com.galvivo.ui.effect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Animates a colour between startColor and endColor: the text colour of a TextView, the tint of
 * an ImageView, the background of any other view.
 */
class ColorAnimation internal constructor(startColor: Int, endColor: Int, duration: Long, setColor: (Int) -> Unit) {
    private var changed = false
    private val animator = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor).also {
        it.duration = duration
        it.addUpdateListener { a -> setColor(a.animatedValue as Int) }
    }

    constructor(view: View, startColor: Int, endColor: Int, duration: Long) : this(startColor, endColor, duration, { color ->
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            else -> view.setBackgroundColor(color)
        }
    })

    /** Towards endColor. Repeated calls while changed do nothing. */
    fun startChangeAnimation() {
        if (changed) return
        changed = true
        if (animator.isRunning) animator.reverse() else animator.start()
    }

    /** Back towards startColor, from wherever the colour is. */
    fun startReverseAnimation() {
        if (!changed) return
        changed = false
        animator.reverse()
    }
}
