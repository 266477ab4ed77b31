package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View

private const val EFFECT_DURATION = 150L

/** Calls pressed(true) while a touch stays on the view and pressed(false) when it leaves or ends. */
@SuppressLint("ClickableViewAccessibility")
private fun View.onPressed(pressed: (Boolean) -> Unit, onClick: () -> Unit) {
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pressed(true)
            MotionEvent.ACTION_MOVE -> pressed(event.x >= 0 && event.y >= 0 && event.x < v.width && event.y < v.height)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressed(false)
        }
        // The click itself is left to the view, so performClick and accessibility reach onClick.
        false
    }
    setOnClickListener { onClick() }
}

/**
 * On touch, color is laid over the view (fading in from startColor); a click calls onClick.
 */
fun View.setTouchEffect(startColor: Int = Color.TRANSPARENT, color: Int = Color.argb(117, 0, 0, 0), onClick: () -> Unit) {
    val overlay = ColorDrawable(startColor)
    foreground = overlay
    val animation = ColorAnimation(startColor, color, EFFECT_DURATION) { overlay.color = it }
    onPressed({ if (it) animation.startChangeAnimation() else animation.startReverseAnimation() }, onClick)
}

/**
 * On touch, the view's alpha goes to pressedAlpha and back to alpha; a click calls onClick.
 */
fun View.setVisibleEffect(alpha: Float, pressedAlpha: Float, onClick: () -> Unit) {
    this.alpha = alpha
    onPressed({ animate().alpha(if (it) pressedAlpha else alpha).setDuration(EFFECT_DURATION).start() }, onClick)
}
