package com.galvivo.promotion.ui.customreview

/** What the player did with the custom review screen. */
interface PromotionCustomReviewListener {
    fun onDialogShow()
    fun onReview()
    fun onCustom()
    fun onCancel()
    fun onNext()
}
