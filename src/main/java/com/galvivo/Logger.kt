package com.galvivo

import com.galvivo.core.Logger as CoreLogger

/** The game's log calls and the log filter, written through the SDK's own log. */
object Logger {
    enum class LogType { Verbose, Debug, Info, Warning, Error, None }

    /** coreLog filters the SDK's core and protocol logs, serviceLog the service logs. */
    class LogFilter {
        var coreLog: LogType = LogType.Verbose
        var serviceLog: LogType = LogType.Verbose
    }

    @JvmStatic fun d(tag: String?, msg: String?) = CoreLogger.d(tag, msg)
    @JvmStatic fun e(tag: String?, msg: String?) = CoreLogger.e(tag, msg)
    @JvmStatic fun i(tag: String?, msg: String?) = CoreLogger.i(tag, msg)
    @JvmStatic fun v(tag: String?, msg: String?) = CoreLogger.v(tag, msg)
    @JvmStatic fun w(tag: String?, msg: String?) = CoreLogger.w(tag, msg)

    @JvmStatic
    fun getLogFilter(): LogFilter = LogFilter().apply {
        coreLog = LogType.valueOf(CoreLogger.logFilter.coreLog.name)
        serviceLog = LogType.valueOf(CoreLogger.logFilter.serviceLog.name)
    }

    @JvmStatic
    fun setLogFilter(logFilter: LogFilter) {
        CoreLogger.logFilter = CoreLogger.LogFilter().apply {
            coreLog = CoreLogger.LogType.valueOf(logFilter.coreLog.name)
            serviceLog = CoreLogger.LogType.valueOf(logFilter.serviceLog.name)
        }
    }
}
