package com.galvivo

/**
 * @hide
 */
object Const {

    const val TAG: String = "Hive"
    /**
     * Must stay equal to Configuration.hiveSDKVersion; both are separate literals.
     */
    const val HIVE_SDK_VERSION: String = "4.24.4.0"
}
