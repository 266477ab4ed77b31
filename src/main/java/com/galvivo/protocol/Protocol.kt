package com.galvivo.protocol

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Network
import com.galvivo.core.put
import com.galvivo.core.putCheck
import kotlin.concurrent.thread

/**
 * Sends one ProtocolRequest through Network.sync: setParam fills its body, setHeader its headers.
 * A call that gets no HTTP answer is sent once more while retryNetwork is on.
 */
class Protocol<T : ProtocolRequest>(val protocolRequest: T) {
    var retryNetwork: Boolean = Configuration.retryNetwork

    fun setParam(key: HiveKeys, value: Any?) {
        protocolRequest.jsonBody.put(key, value)
    }

    fun setParam(key: String, value: Any?) {
        protocolRequest.jsonBody.putCheck(key, value)
    }

    fun setHeader(key: HiveKeys, value: String?) {
        value?.let { protocolRequest.coreRequest.header[key.value] = it }
    }

    fun isNull(key: HiveKeys): Boolean = protocolRequest.jsonBody.isNull(key.value)

    /** Blocks until the answer is read into the request's response. */
    fun request(): T {
        val coreRequest = protocolRequest.toCoreRequest()
        var coreResponse = Network.sync(coreRequest)
        if (retryNetwork && coreResponse.isFailure) coreResponse = Network.sync(coreRequest)
        protocolRequest.toResponse(coreResponse)
        return protocolRequest
    }

    /** Sends on a worker thread and calls back there. */
    fun request(callback: (T) -> Unit) {
        thread { callback(request()) }
    }
}

/** A Protocol for a new request of type T. */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> = Protocol(T::class.java.getDeclaredConstructor().newInstance())
