/*
 * Sends log messages to Android logcat and to registered listeners. The public d/e/i/v/w methods
 * go through log, while coreLog and protocolLog build their own prefixed messages. Each path
 * decides whether to print through printLog and always forwards the message to sendLogEvent. A
 * message prints when a system property marks the app as debug, when remote logging is on, or when
 * the enable flags and the level filter allow it. Listener delivery passes through a shared
 * background HandlerThread and then onto each listener's own Handler.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object Logger {
    private const val TAG = "Hive"
    /**
     * The value is read once, on first use, so a later change to the system property has no effect
     * while the process runs.
     */
    private val debugEnable by lazy { isDebugApp() }
    val debugNetworkLog by lazy { isDebugNetworkLog() }
    /**
     * The setter prints the new levels at Debug directly through printLog, so this message appears
     * whatever the enable flags are.
     */
    var logFilter: LogFilter = LogFilter()
        set(value) {
            field = value
            printLog(
                type = LogType.Debug,
                logTag = "HiveCore",
                message = "[HiveCore] logFilter core: ${value.coreLog}, service: ${value.serviceLog}"
            )
        }
    var logEnable: Boolean = false
    var coreLogEnable: Boolean = false
    var remoteLogEnable: Boolean = false

    @SuppressLint("PrivateApi")
    internal fun isDebugApp(): Boolean {
        return runCatching {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
            val debugApp = getMethod.invoke(systemPropertiesClass, "debug.hive.app", "")
            (Product.appIdentifier == debugApp).also {
                if (it) Log.d(TAG, "debug.hive.app: ($debugApp) enabled.")
            }
        }.getOrElse {
            Log.d(TAG, "debug.hive.app: failed : $it")
            false
        }
    }

    @SuppressLint("PrivateApi")
    internal fun isDebugNetworkLog(): Boolean {
        return runCatching {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
            val networkLog = getMethod.invoke(systemPropertiesClass, "debug.hive.networklog", "")
            ("true".equals(networkLog?.toString(), true)).also {
                if (it) Log.d(TAG, "debug.hive.networklog enabled.")
            }
        }.getOrElse {
            Log.d(TAG, "debug.hive.networklog: failed : $it")
            false
        }
    }

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    /**
     * Maps each listener to the Handler it is called on; the map is concurrent, so add and remove
     * calls can overlap with the iteration in sendLogEvent.
     */
    private val listenerMap = ConcurrentHashMap<OnLoggerListener, Handler>()

    /**
     * The thread is created and started only when the first event is sent while listeners exist;
     * as a daemon it does not keep the process alive.
     */
    private val logThread by lazy {
        HandlerThread("logWorkerThread").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The filters compare levels with >= in declaration order, so a filter set to None blocks
     * every real level, and outputLog prints nothing for None.
     */
    enum class LogType {
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
        None
    }

    class LogFilter {
        var coreLog: LogType = LogType.Verbose
        var serviceLog: LogType = LogType.Verbose
    }

    /**
     * The default Handler calls the listener on the main thread; adding the same listener again
     * replaces its Handler.
     */
    fun addListener(listener: OnLoggerListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        listener ?: return
        listenerMap[listener] = handler
    }

    fun removeListener(listener: OnLoggerListener?) {
        listener ?: return
        listenerMap.remove(listener)
    }

    fun removeAllListener() {
        listenerMap.clear()
    }

    private fun log(type: LogType = LogType.Debug, tag: String?, message: String? = "(null)") {
        // For example, tag "Net" gives "Hive/Net", and a null or blank tag gives "Hive".
        val logTag = if (tag.isNullOrBlank()) TAG else "$TAG/$tag"
        val msg = message ?: "(null)"
        // With serviceLog at Warning, a Debug message prints only if debugEnable or
        // remoteLogEnable is set.
        val log = (logEnable || coreLogEnable) && type >= logFilter.serviceLog
        if (debugEnable || remoteLogEnable || log) {
            printLog(type, logTag, msg)
        }
        // Listeners receive every message, even when nothing was printed.
        sendLogEvent(type, logTag, msg)
    }

    private fun outputLog(type: LogType, logTag: String, message: String) {
        when (type) {
            LogType.Verbose -> Log.v(logTag, message)
            LogType.Debug -> Log.d(logTag, message)
            LogType.Info -> Log.i(logTag, message)
            LogType.Warning -> Log.w(logTag, message)
            LogType.Error -> Log.e(logTag, message)
            else -> return
        }
    }

    // Long messages are printed in chunks of 3072 characters
    private fun printLog(type: LogType, logTag: String, message: String) {
        // For 7000 characters the chunks are 0..3072, 3072..6144 and 6144..7000, and the loop
        // stops when end reaches the length; exactly 3072 characters print in one piece.
        if (message.length > 3 * 1024) {
            val length = message.length
            var index = 0
            do {
                val end = if (index + 3 * 1024 < length) index + 3 * 1024 else length
                val part = message.slice(index until end)
                outputLog(type, logTag, part)
                index += 3 * 1024
            } while (end < length)

        } else {
            outputLog(type, logTag, message)
        }
    }

    private fun sendLogEvent(type: LogType, tag: String, message: String) {
        if (listenerMap.isEmpty()) return
        // runCatching guards only the post calls, so one failing post does not stop the others;
        // the callbacks run later on each listener's Handler, outside that guard.
        Handler(logThread.looper).post {
            runCatching {
                listenerMap.forEach {
                    it.value.runCatching {
                        post { it.key.onLogEvent(type, tag, message) }
                    }
                }
            }
        }
    }

    /**
     * Uses only coreLogEnable and the coreLog filter, and listeners always receive the message as
     * Verbose, whatever type was given.
     */
    internal fun coreLog(message: String, type: LogType = LogType.Debug) {
        val msg = "[HiveCore] $message"
        val log = coreLogEnable && type >= logFilter.coreLog
        if (debugEnable || remoteLogEnable || log) {
            printLog(type, "HiveCore", msg)
        }
        sendLogEvent(LogType.Verbose, "HiveCore", msg)
    }

    fun protocolLog(message: String, type: LogType = LogType.Debug) {
        val msg = "[HiveProtocol] $message"
        val log = coreLogEnable && type >= logFilter.coreLog
        if (debugEnable || remoteLogEnable || log) {
            printLog(type, "HiveProtocol", msg)
        }
        sendLogEvent(LogType.Verbose, "HiveProtocol", msg)
    }

    /**
     * Passing null as the tag makes log use the bare "Hive" tag.
     */
    fun d(message: String?) = d(null, message)

    fun e(message: String?) = e(null, message)

    fun i(message: String?) = i(null, message)

    fun v(message: String?) = v(null, message)

    fun w(message: String?) = w(null, message)

    fun d(tag: String?, message: String?) = log(LogType.Debug, tag, message)

    fun e(tag: String?, message: String?) = log(LogType.Error, tag, message)

    fun i(tag: String?, message: String?) = log(LogType.Info, tag, message)

    fun v(tag: String?, message: String?) = log(LogType.Verbose, tag, message)

    fun w(tag: String?, message: String?) = log(LogType.Warning, tag, message)
}
