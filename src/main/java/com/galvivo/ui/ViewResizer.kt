package com.galvivo.ui

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Shrinks the activity's content to the visible window frame while the soft keyboard is shown,
 * for full-screen windows where adjustResize has no effect.
 */
class ViewResizer(private val activity: Activity) {
    private var content: View? = null
    private var usableHeight = 0
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { resize() }

    fun start() {
        content = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
        content?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        content?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        content = null
        usableHeight = 0
    }

    private fun resize() {
        val view = content ?: return
        val frame = Rect().also { view.getWindowVisibleDisplayFrame(it) }
        val height = frame.bottom - frame.top
        if (height == usableHeight) return
        usableHeight = height
        val fullHeight = view.rootView.height
        // A hidden part larger than a quarter of the screen is taken to be the keyboard.
        view.layoutParams?.height = if (fullHeight - height > fullHeight / 4) height else ViewGroup.LayoutParams.MATCH_PARENT
        view.requestLayout()
    }
}
