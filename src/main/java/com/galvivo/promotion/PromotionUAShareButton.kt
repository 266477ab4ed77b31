/*
 * Dresses a share button for the SnsType it stands for.
 */
package com.galvivo.promotion

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.ui.Resource

/** One share target of PromotionUAShareDialog: its icon over its name. */
class PromotionUAShareButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * Stays DEFAULT until setButtonSNSType runs, and only that method changes it.
     */
    var buttonSNSType = PromotionUAShareDialog.SnsType.DEFAULT
        private set

    fun setButtonSNSType(type: PromotionUAShareDialog.SnsType) {
        buttonSNSType = type
        gravity = Gravity.CENTER
        // The label key is hive_promotion_share_btn_ followed by the type's name in lower case.
        text = Resource.getString(context, "hive_promotion_share_btn_" + type.name.lowercase())
        // Every type draws the same icon above its text.
        setCompoundDrawablesWithIntrinsicBounds(0, Resource.getDrawableId(context, "promotion_ua_share_icon"), 0, 0)
    }
}
