/*
 * Schedules local pushes as alarms that broadcast to LocalPushReceiver, with the notice ID as the
 * request code of each pending intent. Register and cancel requests go into a queue that is
 * drained on one single-thread coroutine scope, so they run one after another in the order they
 * were offered. Each registered push is also saved in PushResourceHandler, and the init block
 * reads those entries to re-arm every stored alarm when the object is first used. Using the notice
 * ID as the request code is what ties a cancel to the alarm set when that push was registered.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object LocalMessaging {

    /**
     * Runs on first access to LocalMessaging, so stored alarms are re-armed before any register or
     * cancel task can be queued.
     */
    init {
        loadConfig()
    }

    // Re-schedules every stored local push with the alarm manager.
    private fun loadConfig(){
        LoggerImpl.d(PushConfig.TAG,"loadConfig")
        val context = Configuration.context

        val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val storedPushes = PushResourceHandler.map.values
        for(element in storedPushes){
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val updatedIntent = PushResourceHandler.putIntentExtra(intent = intent, element = element)
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, element.noticeID, updatedIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Fires at the stored wall-clock time of registration plus the delay, so reloading does
            // not push the alarm later, and the elapsed clock of an earlier boot plays no part. For
            // example, registered 10 s ago with after = 60 fires 50 s from now. The indexed set calls
            // AlarmManager.set.
            val remaining = element.currentTime + element.triggerAtTime - System.currentTimeMillis()
            am[AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + remaining] = pendingIntent
        }
    }

    /**
     * Runs later on the queue thread, so the call returns before the alarm exists. For example,
     * after = 30 gives triggerAtTime = 30000 ms, and the alarm fires at elapsedRealtime + 30000.
     */
    fun registerLocalpush(localPush: Push.LocalPush){
        addRegisterQueue(Runnable {
            LoggerImpl.d(Push.TAG,"registerLocalPush start : ${localPush.noticeID}")
            val context = Configuration.context
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val now = SystemClock.elapsedRealtime()
            val nowtime = System.currentTimeMillis()
            val triggerAtTime = localPush.after*1000
            // Keeps both clocks: the elapsed time, which is valid only for this boot, and the
            // wall-clock time that loadConfig uses to work out the remaining delay.
            val pushResource = PushResource(context.packageName, now, nowtime, triggerAtTime)
            pushResource.data = localPush
            PushResourceHandler.add(context.applicationContext, pushResource.noticeID, pushResource)
            val updatedIntent = PushResourceHandler.putIntentExtra(intent = intent, element = pushResource)
            // With the notice ID as request code and FLAG_UPDATE_CURRENT, registering the same ID
            // again updates the extras of the existing pending intent, and setting an alarm with
            // that same pending intent replaces the earlier alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, pushResource.noticeID, updatedIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle lets the alarm fire even while the device is dozing.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, now+triggerAtTime, pendingIntent)
        })
    }

    fun unRegisterAllLocalPush(){
        LoggerImpl.i(Push.TAG,"unRegisterAllLocalPush start")
        // Read in the queue, so pushes registered just before are among them.
        addRegisterQueue(Runnable {
            PushResourceHandler.map.keys.forEach { cancelLocalpush(it) }
        })
    }

    fun unRegisterLocalpush(noticeID: Int){
        addRegisterQueue(Runnable { cancelLocalpush(noticeID) })
    }

    /**
     * Rebuilds the pending intent without extras, which still matches because extras play no part
     * in PendingIntent matching; the receiver class and request code are enough. The stored entry
     * is removed as well, so loadConfig will not re-arm this push.
     */
    private fun cancelLocalpush(noticeID: Int){
            LoggerImpl.d(Push.TAG,"unRegisterLocalPush start : ${noticeID}")
            val context = Configuration.context
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, noticeID, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            PushResourceHandler.remove(context, noticeID)
            am.cancel(pendingIntent)
    }

    /**
     * A null list does nothing, and each ID becomes its own queued cancel task.
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        noticeIDs?.forEach {
            unRegisterLocalpush(it)
        }
    }

    // Queues the task and runs queued tasks one at a time on a single-thread scope.
    private fun addRegisterQueue(runnable: Runnable){
        kotlin.runCatching {
            registerQueue.offer(runnable)
        }
        // There is one launch per offer, and each launch takes the head of the queue, so every
        // task runs once, in offer order, on the single thread. A failing task is swallowed and
        // does not stop the tasks after it.
        scope.launch {
            kotlin.runCatching {
                registerQueue.poll()?.run()
            }
        }
    }

    internal val registerQueue = ConcurrentLinkedQueue<Runnable>()
    /**
     * The executor's only thread is what serializes all queued tasks.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
}
