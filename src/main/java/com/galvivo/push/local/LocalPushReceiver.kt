/*
 * Handles an alarm set by LocalMessaging. It first drops the stored entry for the notice ID. Then,
 * on an IO coroutine, it marks the intent as local and passes it to PushConfig for processing. If
 * the processed intent asks for it, the receiver rebroadcasts that intent's extras under a given
 * action.
 */
package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalPushReceiver : BroadcastReceiver() {
    val TAG = "LocalPushReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        // Uses the init context if it is already set; otherwise it stores this receiver's
        // application context there, so later code that reads initContext finds one.
        val myContext = if (HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext
        } else {
            context.applicationContext.also { HiveCoreInitializer.initContext = it }
        }
        LoggerImpl.i(TAG, "Local RECEIVE Receive")
        val extras = intent.extras
        if (extras != null) {
            // getInt yields 0 when the key is missing.
            val noticeID: Int = extras.getInt("noticeID")
            PushResourceHandler.remove(myContext, noticeID)
        }

        CoroutineScope(Dispatchers.IO).launch {
            // Works on a clone, so the intent that was received is left unchanged.
            val updatedIntent = intent.clone() as Intent
            updatedIntent.putExtra("isRemotePush", false)
            val receivedIntent = PushConfig.setReceiveData(myContext, updatedIntent)
            if (receivedIntent == null) {
                LoggerImpl.w(TAG, "Push intent is null")
                return@launch
            }
            // A missing flag counts as true, so only an explicit false stops processing here,
            // before setPushType and the rebroadcast.
            val isLocalOperation = receivedIntent.getBooleanExtra("isLocalPushOperation", true)
            if (!isLocalOperation) {
                return@launch
            }

            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(myContext, receivedIntent)
            val broadcastAction = receivedIntent.getStringExtra("broadcastAction")
            // Nothing is rebroadcast when the action is null or blank; otherwise a new intent with
            // that action carries all extras of the processed intent.
            if (broadcastAction != null) {
                if (broadcastAction.isNotBlank()) {
                    LoggerImpl.i(TAG, "start broadcasting")
                    Intent(broadcastAction).let {
                        it.putExtras(receivedIntent)

                        LoggerImpl.i(TAG, "context.getPackageName() : ${myContext.packageName}")
                        myContext.sendBroadcast(it)
                    }
                }
            }
        }
    }

}
