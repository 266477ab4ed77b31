/*
 * Holds the texts, image URLs, image alignment and button URLs that one promotional review screen
 * shows.
 */
package com.galvivo.promotion.ui.customreview

data class CustomReview(
    val title: String,
    val msg: String,
    val portImage: String,
    val landImage: String,
    val imageAlignmentRight: Boolean,
    val customButtonMsg: String,
    val customButtonUrl: String,
    val reviewButtonMsg: String,
    val reviewButtonUrl: String,
)
