/*
 * Holds the SDK-wide log tag and the SDK version string.
 */
package com.galvivo

/**
 * @hide
 */
object Const {

    const val TAG: String = "Hive"
    const val HIVE_SDK_VERSION: String = "4.24.4.0"
}
