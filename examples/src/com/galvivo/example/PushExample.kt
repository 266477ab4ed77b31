/*
 * Shows local and remote pushes reaching the game as a broadcast. A receiver for ACTION is
 * registered, not exported, on the application context. Four local pushes are queued with delays
 * of (id - 1000) * 3600, so 1001 waits 3600 and 1004 waits 14400, then removed in three steps.
 * Last, a RemoteMessage built from a Bundle is handed to MessagingService.onMessageReceived.
 */
package com.galvivo.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.galvivo.Push
import com.galvivo.push.PushImpl
import com.galvivo.push.google.fcm.MessagingService
import com.google.firebase.messaging.RemoteMessage

/** The game's calls of this area's public entry points, each printed with its result. */
object PushExample {
    private const val ACTION = "com.galvivo.example.PUSH"

    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        // the game listens for the broadcast its pushes ask for
        activity.applicationContext.registerReceiver(object : BroadcastReceiver() {
            // Extras missing from the intent print as null, and isRemotePush prints as false.
            override fun onReceive(context: Context, intent: Intent) = show("push broadcast $ACTION",
                "${intent.getStringExtra("title")}: ${intent.getStringExtra("msg")} (remote ${intent.getBooleanExtra("isRemotePush", false)})")
        }, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        (1001..1004).forEach { PushImpl.registerLocalPush(Push.LocalPush(it, "Energy", "Energy $it is full", (it - 1000) * 3600L, ACTION)) }
        show("PushImpl.registerLocalPush(1001..1004, in 1..4 h)", "queued")
        PushImpl.unregisterLocalPush(1001)
        show("PushImpl.unregisterLocalPush(1001)", "queued")
        PushImpl.unregisterLocalPushes(arrayListOf(1002, 1003))
        show("PushImpl.unregisterLocalPushes([1002, 1003])", "queued")
        // By now 1001, 1002 and 1003 are removed, so this clears what is left, 1004.
        PushImpl.unregisterAllLocalPush()
        show("PushImpl.unregisterAllLocalPush()", "queued")
        // Firebase's part: a remote message reaches the SDK's messaging service
        MessagingService().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "100200300400")
            putString("noticeID", "7")
            putString("title", "Raid")
            putString("msg", "The boss is up")
            // broadcastAction carries the same action the receiver filters on.
            putString("broadcastAction", ACTION)
        }))
    }
}
