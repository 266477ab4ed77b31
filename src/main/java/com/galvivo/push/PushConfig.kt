package com.galvivo.push

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl

/**
 * Reads a received push (a remote message's data or a fired local push, as intent extras) and
 * shows its notification. Extras: noticeID, title, msg, broadcastAction, isRemotePush.
 */
object PushConfig {
    const val TAG = "PushConfig"
    private const val CHANNEL_ID = "hive_push"

    /** Fills what a remote message may leave out: a noticeID of its own and the app's name as title. */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent {
        if (intent.getIntExtra("noticeID", 0) == 0) {
            intent.putExtra("noticeID", (System.currentTimeMillis() and Int.MAX_VALUE.toLong()).toInt())
        }
        if (intent.getStringExtra("title").isNullOrBlank()) intent.putExtra("title", appLabel(context))
        return intent
    }

    /**
     * Null when there is nothing to show (no message) or the player turned pushes off. While the
     * app is in the foreground, a push whose kind is turned off on running is marked
     * isRemotePushOperation / isLocalPushOperation = false.
     */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        if (intent.getStringExtra("msg").isNullOrBlank()) {
            LoggerImpl.w(TAG, "setReceiveData: no msg")
            return null
        }
        if (Property.INSTANCE.getValue(PushKeys.USE_PUSH) == "0") {
            LoggerImpl.i(TAG, "setReceiveData: push is off")
            return null
        }
        val isRemote = intent.getBooleanExtra("isRemotePush", false)
        val process = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            val key = if (isRemote) PushKeys.IS_REMOTE_ENABLED_ON_RUNNING else PushKeys.IS_LOCAL_ENABLED_ON_RUNNING
            if (Property.INSTANCE.getValue(key).let { it == "false" || it == "0" }) {
                intent.putExtra(if (isRemote) "isRemotePushOperation" else "isLocalPushOperation", false)
            }
        }
        return intent
    }

    /** Shows the push as a notification with id noticeID that opens the app with the push's extras. */
    fun setPushType(context: Context, intent: Intent) {
        val noticeID = intent.getIntExtra("noticeID", 0)
        val msg = intent.getStringExtra("msg") ?: ""
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, appLabel(context), NotificationManager.IMPORTANCE_DEFAULT))
        }
        var defaults = 0
        if (Property.INSTANCE.getValue(PushKeys.USE_SOUND) != "0") defaults = defaults or Notification.DEFAULT_SOUND
        if (Property.INSTANCE.getValue(PushKeys.USE_VIB) != "0") defaults = defaults or Notification.DEFAULT_VIBRATE
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon)
            .setContentTitle(intent.getStringExtra("title") ?: appLabel(context))
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setDefaults(defaults)
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.putExtras(intent)
            builder.setContentIntent(
                PendingIntent.getActivity(context, noticeID, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        LoggerImpl.i(TAG, "notify noticeID: $noticeID")
        runCatching { manager.notify(noticeID, builder.build()) }.onFailure { LoggerImpl.w(TAG, "notify failed: $it") }
    }

    private fun appLabel(context: Context) = context.applicationInfo.loadLabel(context.packageManager).toString()
}
