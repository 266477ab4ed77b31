package com.galvivo.core

import android.net.Uri

/**
 * A URL a web view was asked to open, split into scheme, host and query parameters.
 */
class Scheme(val url: String) {
    constructor(uri: Uri) : this(uri.toString())

    private val uri: Uri = Uri.parse(url)
    val scheme: String? = uri.scheme
    val host: String? = uri.host
    /** Query parameters; a repeated name keeps its first value. */
    val parameter: Map<String, String> = runCatching {
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    }.getOrElse { emptyMap() }

    override fun toString() = url
}
