package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.ui.OnActivityLifecycle

interface Repayment : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Repayment

    /**
     * Shows the repayment screen for a refund user over activity; activityLifecycle, when given,
     * also gets the screen's lifecycle callbacks. listener gets the result when the screen ends.
     */
    fun showRepayment(activity: Activity, activityLifecycle: OnActivityLifecycle?, listener: (ResultAPI) -> Unit)
}
