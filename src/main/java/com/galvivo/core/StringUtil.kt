package com.galvivo.core

import android.util.Base64

object StringUtil {
    fun ByteArray.toBase64Encode(flags: Int = Base64.DEFAULT): ByteArray? = Base64.encode(this, flags)

    /** Null when the input is not valid Base64. */
    fun ByteArray.toBase64Decode(flags: Int = Base64.DEFAULT): ByteArray? = try {
        Base64.decode(this, flags)
    } catch (e: IllegalArgumentException) {
        Logger.coreLog("[StringUtil] toBase64Decode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    /** Lower-case hex, two characters per byte. */
    fun ByteArray.toHexString(): String? = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
