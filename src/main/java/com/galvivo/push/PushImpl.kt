package com.galvivo.push

import com.galvivo.logger.LoggerImpl

/**
 * Push behind the public facade. This first form only notes the configuration changes it is told
 * of; the token and agreement updates they lead to come with the push work.
 */
object PushImpl {
    fun onUpdateGameLanguage() = LoggerImpl.d("[PushImpl] game language updated")

    fun onUpdateServerId() = LoggerImpl.d("[PushImpl] server id updated")
}
