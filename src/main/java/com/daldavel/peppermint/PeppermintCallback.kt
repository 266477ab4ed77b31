package com.daldavel.peppermint

import org.json.JSONObject

/** Receives one Peppermint answer: JSON with "type" and "error_code" (0 is success), or null. */
fun interface PeppermintCallback {
    fun run(json: JSONObject?)
}
