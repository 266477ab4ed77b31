/*
 * Holds one registered local push with its registration times and delay, and converts it to and
 * from JSON so it can be stored as a string. toJSON flattens the timing fields with the
 * LocalPush's noticeID, title, msg, after and broadcastAction. fromJSON rebuilds both from the
 * same keys.
 */
package com.galvivo.push.local

import com.galvivo.Push
import org.json.JSONObject

/**
 * A registered local push: the push itself and when it was registered (elapsedRealtime and wall
 * clock, in ms); it fires triggerAtTime ms after registration.
 */
class PushResource(
    val packageName: String,
    val elapsedRealtime: Long,
    val currentTime: Long,
    val triggerAtTime: Long
) {
    /**
     * Starts as a default LocalPush until fromJSON or the caller replaces it.
     */
    var data: Push.LocalPush = Push.LocalPush()

    val noticeID: Int
        get() = data.noticeID

    fun toJSON(): JSONObject = JSONObject()
        .put("packageName", packageName).put("elapsedRealtime", elapsedRealtime)
        .put("currentTime", currentTime).put("triggerAtTime", triggerAtTime)
        .put("noticeID", data.noticeID).put("title", data.title).put("msg", data.msg)
        .put("after", data.after).put("broadcastAction", data.broadcastAction)

    companion object {
        // Uses opt getters, so a missing key gives a default (0 for numbers) instead of an
        // exception.
        fun fromJSON(json: JSONObject) = PushResource(
            json.optString("packageName"), json.optLong("elapsedRealtime"),
            json.optLong("currentTime"), json.optLong("triggerAtTime")
        ).apply {
            data = Push.LocalPush(
                json.optInt("noticeID"), json.optString("title"), json.optString("msg"),
                json.optLong("after"), json.optString("broadcastAction")
            )
        }
    }
}
