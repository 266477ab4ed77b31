/*
 * Builds a dedicated FirebaseApp from FCM settings fetched from the server, obtains an FCM
 * registration token through it, and stores that token. initialize first runs the base class
 * setup, then asks PushNetwork.fcmInfo for the settings. If the response is usable, it builds or
 * reuses the app and requests a token asynchronously. A non-blank token is saved with the sender
 * id in Property and then registered. The firebaseApp field is shared state: it caches the app so
 * that initializeApp runs at most once per instance, and it relies on the context that init
 * stores.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

class Fcm(context: Context, remotePushType: PushImpl.RemotePushType) :
    BaseRemotePush(context, remotePushType) {
    /**
     * Null until the first successful getFirebaseApp call. After that it is returned as is, so
     * later fcmInfo responses with different keys or ids do not rebuild the app.
     */
    private var firebaseApp: FirebaseApp? = null

    /**
     * Each blank field falls back: the apiKey to UrlManager.Fcm.apiKey, and projectId and
     * applicationId to fixed strings. The sender id is set only when it is non-blank. For example,
     * an apiKey of "" with projectId "p1" yields the UrlManager key and "p1".
     */
    private fun getFirebaseApp(fcmInfo: FcmInfo): FirebaseApp {
        return firebaseApp ?: let {
            val apiKey = fcmInfo.response.apiKey.takeIf { it.isNotBlank() } ?: UrlManager.Fcm.apiKey

            val projectId = fcmInfo.response.projectId.takeUnless { it.isBlank() } ?: "YOUR_FIREBASE_PROJECT_ID"

            val applicationId = fcmInfo.response.applicationId.takeIf { it.isNotBlank() }
                ?: "YOUR_FIREBASE_APPLICATION_ID"

            val senderId = fcmInfo.response.senderId

            val options = FirebaseOptions.Builder().apply {
                setApiKey(apiKey)
                setProjectId(projectId)
                setApplicationId(applicationId)
                if (senderId.isNotBlank()) {
                    setGcmSenderId(senderId)
                }
            }.build()

            // Passing a name creates a secondary app, separate from the default FirebaseApp.
            // Firebase rejects a second initializeApp call with the same name, and caching the
            // result avoids that within this instance. Any throw here is caught by the handler
            // around the token request.
            FirebaseApp.initializeApp(baseRemotePushContext, options, "hivesdkfcm").also {
                firebaseApp = it
            }
        }
    }

    /**
     * baseRemotePushContext is assigned here, before any initialize call, because getFirebaseApp
     * reads it when creating the app.
     */
    init {
        enablePush = true
        baseRemotePushContext = context
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)
        PushNetwork.fcmInfo { fcmInfo: FcmInfo ->
            if (fcmInfo.response.isFailure || (fcmInfo.response.isInvalidFcmInfo && fcmInfo.response.isEmptySenderId)) {
                LoggerImpl.w(
                    Push.TAG, """
                [FCM initialize] <PushNetwork.fcmInfo> failed
                    reason: ${fcmInfo.response.reason}
                    isInvalidFcmInfo: ${fcmInfo.response.isInvalidFcmInfo}
                    isEmptySenderId: ${fcmInfo.response.isEmptySenderId}
                    """.trimIndent()
                )
                return@fcmInfo
            }
            LoggerImpl.d(Push.TAG, "[FCM initialize] <PushNetwork.fcmInfo> success")
            var existingRegId: String? = null

            try {
                existingRegId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                // The stored registration id and sender id are read only for the log below. They
                // are not compared with the new values.
                val existingSenderIds: String? = Property.INSTANCE.getValue(
                    PushKeys.FCM_SENDER_ID
                )
                val receivedSenderIds: String = fcmInfo.response.senderId
                LoggerImpl.d(
                    Push.TAG, """
                        [FCM initialize] - RegistrationId : $existingRegId
                                           old senderIDs : $existingSenderIds
                                           new senderIDs : $receivedSenderIds
                        """.trimIndent()
                )
                try {
                    LoggerImpl.d(Push.TAG, "[FCM initialize] : register")
                    // The FirebaseMessaging instance is bound to the named app, not the default
                    // one. token returns a Task, so the listener runs later, after initialize has
                    // returned.
                    getFirebaseApp(fcmInfo).get(FirebaseMessaging::class.java).token
                        .addOnCompleteListener { task: Task<String> ->
                            if (task.isSuccessful) {
                                val fcmToken = task.result!!
                                LoggerImpl.iL(
                                    Push.TAG,
                                    "[FCM initialize] - FirebaseMessaging token : $fcmToken"
                                )
                                LoggerImpl.iR(
                                    Push.TAG,
                                    "[FCM initialize] - FirebaseMessaging token(length) : " + fcmToken.length
                                )
                                // A blank token leaves the previously stored sender id and token
                                // untouched.
                                if (fcmToken.isBlank()) {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank"
                                    )
                                } else {
                                    // The sender id and token are saved together and written to
                                    // storage before registerToken runs, so the stored pair
                                    // matches the token being registered.
                                    Property.INSTANCE.setValue(
                                        PushKeys.FCM_SENDER_ID,
                                        receivedSenderIds
                                    )
                                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, fcmToken)
                                    Property.INSTANCE.writeProperties()
                                    registerToken(null, "initialize")
                                }
                            } else {
                                try {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FCM initialize : " + task.exception
                                    )
                                } catch (t: Throwable) {
                                    LoggerImpl.w(
                                        Push.TAG,
                                        "[FCM initialize] - failed to FCM initialize throw : " + t
                                    )
                                }
                            }
                        }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    LoggerImpl.w(
                        Push.TAG,
                        "[FCM initialize] - failed to FirebaseMessaging getToken. : $t"
                    )
                }
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
            }
        }
    }
}
