/*
 * Handles incoming FCM messages. Uninstall-tracking pings are dropped. The data payload is copied
 * into an Intent, a few numeric fields are converted to Int, and the Intent goes through
 * PushConfig processing. When the result is to be treated as a push, the service sets the push
 * type and can rebroadcast it under a server-supplied action. A notification part is only logged.
 */
package com.galvivo.push.google.fcm

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with either tracking key returns before any context setup or push processing.
        if (remoteMessage.data.containsKey("af-uinstall-tracking") || remoteMessage.data.containsKey("airbridge-uninstall-tracking")) {
            LoggerImpl.d("[FirebaseMsgService] Message data uninstall tracking data : " + remoteMessage.data)
            return
        }
        // Reuses the context held by HiveCoreInitializer. If none is set yet, it seeds it from
        // this service. Note that the local context is the service's base context, while the
        // shared field stores its application context.
        val context: Context = if (HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext
        } else {
            baseContext.also {
                HiveCoreInitializer.initContext = it.applicationContext
            }
        }
        LoggerImpl.dL("[FirebaseMsgService] From: " + remoteMessage.from)
        LoggerImpl.dR("[FirebaseMsgService] From")
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.dL("[FirebaseMsgService] Message data payload: $data")
            LoggerImpl.dR("[FirebaseMsgService] Message data payload")
            val remoteIntent = Intent()
            // Every data value is copied as a String extra under its own key.
            for (key in data.keys) {
                LoggerImpl.dL("[FirebaseMsgService] " + key + " = " + data[key])
                remoteIntent.putExtra(key, data[key])
            }
            // The three fields are replaced by Int extras. A parse failure skips the remaining
            // conversions. For example, noticeID "12" becomes Int 12, but if buckettype is "x", it
            // and bucketsize both stay Strings.
            try {
                remoteIntent.getStringExtra("noticeID")?.let {
                    remoteIntent.putExtra("noticeID", it.toInt())
                }

                remoteIntent.getStringExtra("buckettype")?.let {
                    remoteIntent.putExtra("buckettype", it.toInt())
                }

                remoteIntent.getStringExtra("bucketsize")?.let {
                    remoteIntent.putExtra("bucketsize", it.toInt())
                }

            } catch (t: Throwable) {
            }

            remoteIntent.putExtra("isRemotePush", true)

            // setReceiveDataNew runs first and its result feeds setReceiveData. A null result ends
            // handling without setting a push type or broadcasting.
            val newIntent =
                PushConfig.setReceiveData(
                    context, PushConfig.setReceiveDataNew(
                        context, remoteIntent
                    )
                )
            newIntent ?: return
            /**
             * 해당 알림을 푸시로 처리할지 여부
             *
             * 해당 정보가 존재하지 않으면 정상 푸시로 인식
             */
            if (!newIntent.getBooleanExtra(
                    "isRemotePushOperation", true
                )
            ) {
                return
            }
            LoggerImpl.d("[FirebaseMsgService] setPushType")
            PushConfig.setPushType(context, newIntent)

            val broadcastAction = newIntent.getStringExtra("broadcastAction")
            // A broadcast is sent only for a non-blank action, and it carries every extra of the
            // processed Intent.
            if (broadcastAction != null && broadcastAction.isNotBlank()) {
                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $broadcastAction")
                val broadcastIntent = Intent(broadcastAction).apply {
                    putExtras(newIntent)
                }
                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : " + context.packageName)
                context.sendBroadcast(broadcastIntent)
            }
        }

        // This check runs even when the data payload was empty, and the notification is only
        // logged, not displayed here.
        val notification = remoteMessage.notification
        if (notification != null) {
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: " + notification.body)
        }
    }
}
