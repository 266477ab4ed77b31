package com.galvivo.promotion.ui.news

import androidx.fragment.app.Fragment

/** A page of NewsV2Activity; the activity hands it the back key. */
abstract class NewsV2Fragment : Fragment() {
    abstract fun onBackPressed()
}
