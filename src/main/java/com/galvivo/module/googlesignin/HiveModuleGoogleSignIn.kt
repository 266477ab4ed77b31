/*
 * Wraps the Google Play Services sign-in client as a ProviderGoogleSignIn, offering interactive
 * sign-in, silent sign-in and sign-out, each reporting to a caller-supplied listener. Every
 * operation first checks that Play Services is available and that a server client id resolves,
 * then obtains a GoogleSignInClient that is built once from the email and server-auth-code flags
 * and cached. Interactive sign-in launches a HiveUiActivity whose lifecycle callbacks start the
 * Google intent under a random request code and finish the activity once the result arrives.
 * Successful sign-ins store the account that getCurrentAccount wraps, and most failures clear it.
 */
package com.galvivo.module.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.security.SecureRandom
import java.util.Properties
import org.json.JSONObject

class HiveModuleGoogleSignIn(val context: Context) : ProviderGoogleSignIn {
    private var googleSignInClient: GoogleSignInClient? = null
    private var googleSignInAccount: GoogleSignInAccount? = null
    private var requestOptionsEmail: Boolean = true
    private var requestOptionsServerAuthCode: Boolean = false

    private val keyGooglePlayAppId: String = "@playAppId"
    override val googleAppId: String by lazy {
        getProviderFromHiveConfig().optString(keyGooglePlayAppId, "")
    }

    private val keyGoogleServerClientId: String = "@serverClientId"
    override fun getGoogleServerClientId(): String {
        // Sources are tried in order and the first non-blank wins: Configuration, then
        // "@serverClientId" in the provider config, then the "google_server_client_id" string
        // resource, else "". For example, a blank Configuration value with the config key set to
        // "abc" returns "abc".
        return (Configuration.googleServerClientId.takeIf { it.isNullOrBlank() == false }
            ?: getProviderFromHiveConfig().optString(keyGoogleServerClientId, "").takeIf { it.isBlank() == false }
            ?: Resource.getString("google_server_client_id")
            ?: "")
    }

    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map.apply {
            put(ModuleCheckName.hive_Authv4_Google_Signin, "24.4.0")
            try {
                val props = Properties()
                // A missing resource or a failed load throws into the empty catch, so the map then
                // holds only the module entry.
                HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-auth.properties").use {
                    props.load(it)
                }
                put(ModuleCheckName.play_Services_Auth, props.getProperty("version"))
            } catch (t: Throwable) {
            }
        }
        return map
    }


    /**
     * Copies the six fields into a new object when called, so later changes to the account are not
     * reflected; a null account gives null.
     */
    private fun createGoogleAccount(account: GoogleSignInAccount?): ProviderGoogleSignIn.GoogleAccount? {
        return account?.run {
            object : ProviderGoogleSignIn.GoogleAccount {
                override val openId: String? = this@run.id
                override val openIdToken: String? = this@run.idToken
                override val displayName: String? = this@run.displayName
                override val photoUrl: String? = this@run.photoUrl?.toString()
                override val email: String? = this@run.email
                override val serverAuthCode: String? = this@run.serverAuthCode

                /**
                 * Lists all six fields, one per line.
                 */
                override fun toString(): String {
                    return "[GoogleAccount] : " +
                            "\n    openId: $openId" +
                            "\n    openIdToken: $openIdToken" +
                            "\n    displayName: $displayName" +
                            "\n    photoUrl: $photoUrl" +
                            "\n    email: $email" +
                            "\n    serverAuthCode: $serverAuthCode" +
                            "\n"
                }
            }
        }
    }

    private fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("google")
    }


    // Check the correct setup.
    private fun checkInvalidSetup(ui: Boolean = false): Pair<Boolean, String?> {
        // With ui true, the recent activity is used and ui is passed on to the availability check;
        // otherwise the stored context is used. Returns (invalid, reason). Play Services is
        // checked first, so when both checks fail the Play Services message is returned.
        val checkContext = (if (ui) {
            HiveActivity.recentActivity
        } else {
            context
        })
        if (Android.isGooglePlayServicesAvailable(checkContext, ui).not()) {
            return true to "Google Play Services not available."
        } else if (getGoogleServerClientId().isBlank()) {
            return true to "Provisional key does not exist."
        }

        return false to null
    }

    private fun generatorRequestCode(): Int {
        // nextInt(65500) already gives 0 to 65499, so abs leaves the value unchanged.
        val value = SecureRandom().nextInt(65500)
        return kotlin.math.abs(value)
    }

    /**
     * Always requests the id, the profile and an ID token for the resolved server client id. Email
     * and a server auth code are added only when their flags are set, and the auth code uses the
     * same client id.
     */
    private fun getGoogleSignInOptions(): GoogleSignInOptions {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestId()
        builder.requestProfile()
        if (requestOptionsEmail) {
            builder.requestEmail()
        }
        builder.requestIdToken(getGoogleServerClientId())

        if (requestOptionsServerAuthCode) {
            builder.requestServerAuthCode(getGoogleServerClientId())
        }
        return builder.build()
    }

    private fun getGoogleSignInClient(): GoogleSignInClient? {
        return kotlin.runCatching {
            // A cached client is reused as it is, so the option flags are read only when the
            // client is first built. Changing them afterwards does not affect it.
            googleSignInClient ?: GoogleSignIn.getClient(context, getGoogleSignInOptions())

        }.onFailure { LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $it") }
            .getOrNull()
            .apply { googleSignInClient = this }
    }

    private fun logTaskStatusCode(task: Task<*>): String {
        // Uses the ApiException status code when there is one. Otherwise SUCCESS for a successful
        // task and -99 for any other, and the chosen code is turned into its name.
        val errorCode = (task.exception as? com.google.android.gms.common.api.ApiException)?.statusCode ?: when {
            task.isSuccessful -> com.google.android.gms.common.api.CommonStatusCodes.SUCCESS
            else -> -99
        }
        return com.google.android.gms.common.api.CommonStatusCodes.getStatusCodeString(errorCode)
    }

    override fun getCurrentAccount(): ProviderGoogleSignIn.GoogleAccount? {
        // Builds a new wrapper on each call from the account stored by the last sign-in.
        return createGoogleAccount(googleSignInAccount)
    }

    override fun setRequestEmail(requestOptionsEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestOptionsEmail")
        this.requestOptionsEmail = requestOptionsEmail
    }

    override fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestOptionsServerAuthCode")
        this.requestOptionsServerAuthCode = requestOptionsServerAuthCode
    }

    /**
     * The setup check runs with ui true before any activity is launched. A failure reports the
     * reason to the listener and returns without launching.
     */
    override fun signIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")

        // Check google setup
        checkInvalidSetup(true).let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] signIn check setup : ${it.second}")
                listener(false, it.second, null)
                return
            }
        }

        HiveUiActivity.launch(context, onActivityLifecycle = object : OnActivityLifecycle() {
            // Generated once per launch and compared in onActivityResult, so results for other
            // request codes are not taken for this sign-in.
            val generatedRequestCode: Int = generatorRequestCode()

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // If the client cannot be built or gives no intent, the failure is reported and
                // the activity is finished straight away.
                getGoogleSignInClient()?.signInIntent?.let {
                    activity.startActivityForResultCatching(it, generatedRequestCode)

                } ?: run {
                    val fail = "GoogleSignInClient signInIntent Exception."

                    LoggerImpl.w("[GoogleSignIn] signIn - failed : $fail")
                    googleSignInAccount = null
                    listener(false, fail, null)
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == generatedRequestCode) {
                    // The task is built from the returned intent whatever resultCode is, so a
                    // cancelled flow arrives here as an unsuccessful task.
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener {
                        val statusCode = logTaskStatusCode(it)
                        if (it.isSuccessful && it.result != null) {
                            LoggerImpl.d("[GoogleSignIn] signIn - successful : $statusCode")
                            val account = it.result
                            // The listener runs before googleSignInAccount is set, so
                            // getCurrentAccount called inside the listener still returns the
                            // earlier account.
                            listener(true, statusCode, createGoogleAccount(account))
                            googleSignInAccount = account

                        } else {
                            LoggerImpl.d("[GoogleSignIn] signIn - failed : $statusCode")
                            googleSignInAccount = null
                            listener(false, statusCode, null)
                        }

                        // Finishes the host activity after either outcome, once the listener has
                        // run.
                        activity.finish()
                    }

                } else {
                    // Results with other request codes go to the base lifecycle handler.
                    super.onActivityResult(activity, requestCode, resultCode, data)
                }
            }

            override fun onDestroy(activity: Activity) {
                // Reports a failure only when both isCalledFinish and isRecreated are false. The
                // paths above that call finish have already reported to the listener.
                if (isCalledFinish.not() && isRecreated.not()) {
                    val fail = "GoogleSignIn Activity Destroyed."

                    LoggerImpl.w("[GoogleSignIn] signIn - failed : $fail")
                    googleSignInAccount = null
                    listener(false, fail, null)
                }
            }
        })
    }

    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")

        // Check google setup
        checkInvalidSetup().let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] signOut check setup : ${it.second}")
                listener(false, it.second)
                return
            }
        }

        getGoogleSignInClient()?.signOut()?.addOnCompleteListener {
            val statusCode = logTaskStatusCode(it)
            // Only a successful sign-out clears the stored account, and a failed task leaves it in
            // place.
            if (it.isSuccessful) {
                LoggerImpl.d("[GoogleSignIn] signOut - successful : $statusCode")
                googleSignInAccount = null
                // Recomputes the status string, which gives the same value as statusCode.
                listener(true, logTaskStatusCode(it))

            } else {
                LoggerImpl.d("[GoogleSignIn] signOut - failed : $statusCode")
                listener(false, logTaskStatusCode(it))
            }

        } ?: run {
            val fail = "GoogleSignInClient Exception."

            LoggerImpl.w("[GoogleSignIn] signOut - failed : $fail")
            googleSignInAccount = null
            listener(false, fail)
        }
    }

    override fun silentSignIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")

        // Check google setup
        checkInvalidSetup().let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : ${it.second}")
                listener(false, it.second, null)
                return
            }
        }

        // Asks Play Services for an existing sign-in without showing any UI. Success stores the
        // account after the listener runs, as in signIn.
        getGoogleSignInClient()?.silentSignIn()?.addOnCompleteListener {
            val statusCode = logTaskStatusCode(it)
            if (it.isSuccessful && it.result != null) {
                val account = it.result
                LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $statusCode")
                listener(true, statusCode, createGoogleAccount(account))
                googleSignInAccount = account

            } else {
                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $statusCode")
                // Any unsuccessful or empty result clears the stored account, so getCurrentAccount
                // then returns null.
                googleSignInAccount = null
                listener(false, statusCode, null)
            }
        } ?: run {

            val fail = "GoogleSignInClient Exception."

            LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $fail")
            googleSignInAccount = null
            listener(false, fail, null)
        }
    }
}
