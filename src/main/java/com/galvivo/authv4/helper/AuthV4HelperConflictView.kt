/*
 * Builds the content of an account-conflict dialog for a sign-in provider and reports the user's
 * choice to a listener. The init block picks which provider to show, wires the buttons and formats
 * the title message. A guest conflict gets only an OK button, which cancels. Any other conflict
 * gets OK, which switches player, and Cancel. Every exit, including back, goes through dismiss,
 * which notifies the listener at most once.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.service.databinding.HiveAuthv4HelperConflictViewBinding
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

internal class AuthV4HelperConflictView(
    activity: Activity,
    providerType: AuthV4.ProviderType,
    isGuest: Boolean = false,
    private val listener: AuthV4.Helper.AuthV4HelperListener
) {
    /**
     * Inflated once at construction; getView hands its root to the caller to attach.
     */
    private val binding = HiveAuthv4HelperConflictViewBinding.inflate(activity.layoutInflater)
    /**
     * Guards dismiss so the listener gets a single callback even if buttons or back are pressed
     * repeatedly.
     */
    private var isDismiss = false
    fun getView(): ConstraintLayout {
        return binding.root
    }

    /**
     * Back counts as cancel; returning true tells the caller the press was consumed.
     */
    fun onBackPressed(): Boolean {
        dismiss(false)
        return true
    }

    fun dismiss(isChangeAccount: Boolean) {
        if (isDismiss) {
            return
        }

        isDismiss = true

        // Switching account reports code AuthV4PlayerChange with -15; cancelling reports a default
        // ResultAPI. Neither passes player info.
        if (isChangeAccount) {
            val resultAPI = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(resultAPI, null)
        } else {
            val resultAPI = ResultAPI()
            listener.onAuthV4Helper(resultAPI, null)
        }
    }

    /**
     * Maps a provider to its localized display name; providers not listed, or a resource lookup
     * returning null, give an empty string through the elvis.
     */
    fun providerTypeToString(type: AuthV4.ProviderType): String {
        return when (type) {
            AuthV4.ProviderType.HIVE -> Resource.getString("hive_authv4impl_provider_type_hive")
            AuthV4.ProviderType.GOOGLE -> Resource.getString("hive_authv4impl_provider_type_google")
            AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> Resource.getString("hive_authv4impl_provider_type_googleplay")
            AuthV4.ProviderType.FACEBOOK -> Resource.getString("hive_authv4impl_provider_type_facebook")
            AuthV4.ProviderType.VK -> Resource.getString("hive_authv4impl_provider_type_vk")
            AuthV4.ProviderType.APPLE -> Resource.getString("hive_authv4impl_provider_type_apple")
            AuthV4.ProviderType.WECHAT -> Resource.getString("hive_authv4impl_provider_type_wechat")
            AuthV4.ProviderType.QQ -> Resource.getString("hive_authv4impl_provider_type_qq")
            AuthV4.ProviderType.LINE -> Resource.getString("hive_authv4impl_provider_type_line")
            AuthV4.ProviderType.WEVERSE -> Resource.getString("hive_authv4impl_provider_type_weverse")
            AuthV4.ProviderType.SIGNIN_APPLE -> Resource.getString("hive_authv4impl_provider_type_signinwithapple")
            AuthV4.ProviderType.HUAWEI -> Resource.getString("hive_authv4impl_provider_type_huawei")
            else -> null
        } ?: ""
    }

    init {
        var shownProviderType = providerType
        // With legacy Google support, a Google conflict is shown as Google Play Games
        if (shownProviderType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) {
            shownProviderType = AuthV4.ProviderType.GOOGLE_PLAY_GAMES
        }
        // For a guest, OK only cancels and the sub button is hidden; the message takes the
        // provider name as its format argument.
        val title = if (isGuest) {
            binding.hiveHelperConflictDialogMainButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                setTouchEffect(onClick = {
                    dismiss(false)
                })
            }

            binding.hiveHelperConflictDialogSubButton.visibility = View.GONE
            String.format(
                Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg_guest") ?: "",
                providerTypeToString(shownProviderType)
            )
        } else {
            // For a non-guest, OK confirms the player change and Cancel backs out.
            binding.hiveHelperConflictDialogMainButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                setTouchEffect(onClick = {
                    dismiss(true)
                })
            }

            binding.hiveHelperConflictDialogSubButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_cancel")
                visibility = View.VISIBLE
                // Cancel uses a translucent white touch effect, alpha 117 of 255.
                setTouchEffect(color = Color.argb(117, 255, 255, 255), onClick = {
                    dismiss(false)
                })
            }


            String.format(
                Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg2") ?: "",
                providerTypeToString(shownProviderType)
            )
        }
        // The message formatted in either branch becomes the dialog title text.
        binding.hiveHelperConflictDialogTitle.apply {
            text = title
        }
    }
}
