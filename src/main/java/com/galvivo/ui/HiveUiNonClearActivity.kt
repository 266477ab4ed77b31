package com.galvivo.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

/**
 * HiveUiActivity whose window keeps an opaque background instead of the clear one of the
 * translucent theme. Launched when the intent carries IS_HIVE_UI_NOT_CLEAR_BACKGROUND.
 */
class HiveUiNonClearActivity : HiveUiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    }
}
