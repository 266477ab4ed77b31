package com.galvivo.core

/**
 * Outcome of a network call. Failed means the server answered with a status other than 200; the
 * other codes but Success mean no usable answer came back.
 */
data class Result(var code: Code, var message: String = "") {
    enum class Code { Success, Failed, InvalidParameters, NotConnected, Timeout, Unknown, DecryptionFailed }

    val isSuccess: Boolean
        get() = code == Code.Success

    /** True when the call got no usable answer at all (thrown error, no network, undecryptable body). */
    val isFailure: Boolean
        get() = code != Code.Success && code != Code.Failed
}
