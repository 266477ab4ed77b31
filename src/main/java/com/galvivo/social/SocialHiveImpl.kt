package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.ProfileGetUser
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

object SocialHiveImpl {
    private var authDialogClear = false

    /** Whether the account login screen keeps the game visible behind it. */
    fun getAuthDialogClear(): Boolean = authDialogClear

    fun setAuthDialogClear(isClear: Boolean) {
        authDialogClear = isClear
    }

    /**
     * Asks the profile API for the profile of the signed-in social account (SocialKeys.UID). The
     * callback runs on a worker thread with the answered request.
     */
    fun getMyProfile(callback: (ProfileGetUser) -> Unit) {
        val protocol = Protocol<ProfileGetUser>()
        protocol.setParam(HiveKeys.KEY_uid_list, JSONArray().put(Property.INSTANCE.getValue(SocialKeys.UID, "")))
        protocol.request(callback)
    }

    /**
     * Opens the social web page subPath (AuthSocialView) in its own screen; the screen closes
     * before listener gets the page's result.
     */
    fun showHiveDialog(subPath: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogDataListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, null, object : OnActivityLifecycle() {
            lateinit var view: AuthSocialView

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                view = AuthSocialView(activity, subPath, additionalInfo, object : SocialHive.ShowHiveDialogDataListener {
                    override fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?) {
                        activity.finish()
                        listener.onShowHiveDialogWithData(result, jsonObject)
                    }
                })
                view.show()
            }

            override fun onBackPressed(): Boolean = view.onBackPressed()
        })
    }
}
