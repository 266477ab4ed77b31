/*
 * Promotion module contract under Promotion_Google_InAppReview; it starts the review flow over the
 * given activity.
 */
package com.galvivo.module.interfaces.promotion

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleInAppReview : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Promotion_Google_InAppReview

    fun launchReviewFlow(activity: Activity)
}
