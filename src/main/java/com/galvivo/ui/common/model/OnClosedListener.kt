/*
 * A fun interface, so a plain Kotlin lambda can be passed wherever it is taken.
 */
package com.galvivo.ui.common.model

fun interface OnClosedListener {
    fun onClosed()
}
