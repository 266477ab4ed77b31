/*
 * Keeps registered local pushes keyed by noticeID in a concurrent map that is mirrored to a
 * private SharedPreferences file. Each entry is stored as PushResource JSON under the noticeID as
 * a string key. The map loads all stored entries when the object is first used. add and remove
 * update memory first and then the file.
 */
package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.core.HiveCoreInitializer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Keeps the registered local pushes by noticeID, in memory and in the app's preferences. */
object PushResourceHandler {
    private const val PREFS = "hive_local_push"

    val map: MutableMap<Int, PushResource> = ConcurrentHashMap<Int, PushResource>().apply {
        // runCatching skips values that are not strings or not valid JSON, so one bad entry does
        // not stop the load. Each entry is re-keyed by the noticeID inside its JSON.
        prefs(HiveCoreInitializer.initContext).all.values.forEach { value ->
            runCatching { PushResource.fromJSON(JSONObject(value as String)) }.getOrNull()?.let { put(it.noticeID, it) }
        }
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun add(context: Context, noticeID: Int, pushResource: PushResource) {
        map[noticeID] = pushResource
        // apply updates the preferences in memory at once and writes to disk in the background.
        // The same noticeID overwrites the earlier entry.
        prefs(context).edit().putString(noticeID.toString(), pushResource.toJSON().toString()).apply()
    }

    fun remove(context: Context, noticeID: Int) {
        map.remove(noticeID)
        // Removing an unknown noticeID changes nothing in either store.
        prefs(context).edit().remove(noticeID.toString()).apply()
    }

    /** Puts the push's fields into the alarm's intent, as LocalPushReceiver reads them. */
    fun putIntentExtra(intent: Intent, element: PushResource): Intent = intent.apply {
        putExtra("noticeID", element.data.noticeID)
        putExtra("title", element.data.title)
        putExtra("msg", element.data.msg)
        putExtra("broadcastAction", element.data.broadcastAction)
    }
}
