package com.galvivo.logger

import com.galvivo.core.Logger

/**
 * The SDK's service log, written through the core Logger (which prints it when logging is on and
 * hands it to the registered log listeners).
 * The L forms carry local details (requests, responses, ids) and are passed on only while logging
 * is enabled; the R forms are their short counterparts, passed on always.
 */
object LoggerImpl {
    fun d(message: String?) = Logger.d(message)
    fun d(tag: String?, message: String?) = Logger.d(tag, message)
    fun i(message: String?) = Logger.i(message)
    fun i(tag: String?, message: String?) = Logger.i(tag, message)
    fun w(message: String?) = Logger.w(message)
    fun w(tag: String?, message: String?) = Logger.w(tag, message)
    fun e(message: String?) = Logger.e(message)
    fun e(tag: String?, message: String?) = Logger.e(tag, message)

    fun dL(message: String?) = dL(null, message)
    fun dL(tag: String?, message: String?) {
        if (Logger.logEnable) Logger.d(tag, message)
    }
    fun iL(message: String?) = iL(null, message)
    fun iL(tag: String?, message: String?) {
        if (Logger.logEnable) Logger.i(tag, message)
    }
    fun wL(message: String?) = wL(null, message)
    fun wL(tag: String?, message: String?) {
        if (Logger.logEnable) Logger.w(tag, message)
    }

    fun dR(message: String?) = Logger.d(message)
    fun dR(tag: String?, message: String?) = Logger.d(tag, message)
    fun iR(message: String?) = Logger.i(message)
    fun iR(tag: String?, message: String?) = Logger.i(tag, message)
    fun wR(message: String?) = Logger.w(message)
    fun wR(tag: String?, message: String?) = Logger.w(tag, message)

    /**
     * The name of a method on the current call stack: depth 1 is the method calling this one,
     * 2 its caller, and so on; "" past the bottom of the stack.
     */
    fun getCallMethodName(depth: Int): String = Throwable().stackTrace.getOrNull(depth)?.methodName ?: ""

    /** Logs a public API call; the API's name is taken from the caller. */
    fun apiCalledLog(tag: String?, message: String?) = Logger.i(tag, "[${getCallMethodName(2)}] API called: $message")

    /** Logs a public API's return; the API's name is taken from the caller. */
    fun apiReturnLog(tag: String?, message: String?) = Logger.i(tag, "[${getCallMethodName(2)}] API returned: $message")

    /** Logs the result a public API hands to the game's listener. */
    fun apiCallbackLog(tag: String?, apiName: String?, message: String?) = Logger.i(tag, "[$apiName] API callback: $message")

    /** Sends an SDK information line (e.g. version info) as a short log. */
    fun sendLogFromHiveSdk(tag: String?, message: String?) = iR(tag, message)
}
