/*
 * Drives the sign-in and saved-data entry points in one chain, printing every answer through show.
 * The maintenance check and the permission view data are asked first and answer on their own. The
 * popup switch is then set before Auth.initialize is called. From initialize on, each step sits
 * inside the previous step's listener: guest login, then signedIn's DataStore calls, then logout,
 * so none starts before the step it depends on has answered.
 */
package com.galvivo.example

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.DataStore
import com.galvivo.Permission
import com.galvivo.ResultAPI

/** The game's calls of this area's public entry points, each printed with its result. */
object AuthExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        Auth.checkMaintenance(false, object : Auth.AuthMaintenanceListener {
            // authMaintenanceInfo is nullable, so its title prints as null when no info comes
            // back.
            override fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) =
                show("Auth.checkMaintenance(false)", "$result, notice: ${authMaintenanceInfo?.title}")
        })
        Auth.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) =
                show("Auth.requestPermissionViewData", "$result, ${data?.title}: ${data?.permissions?.map { it.title }}")
        })
        // this game explains its permissions itself, so Auth.initialize shows no permission popup
        Configuration.setHivePermissionViewOn(false)
        show("Configuration.setHivePermissionViewOn(false)", "no permission popup")
        Auth.initialize(object : Auth.AuthInitializeListener {
            override fun onAuthInitialize(result: ResultAPI?, authInitResult: Auth.AuthInitResult?) {
                show("Auth.initialize", "$result, did: ${authInitResult?.did}")
                // The login starts inside the initialize listener whatever result initialize gave,
                // so a failed initialize still leads to a login attempt.
                Auth.login(Auth.LoginType.GUEST, object : Auth.AuthLoginListener {
                    override fun onAuthLogin(result: ResultAPI?, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) {
                        show("Auth.login(GUEST)", "$result, $loginType, vid: ${currentAccount?.vid}")
                        // These synchronous getters are read after the login answer, so they show
                        // the state the SDK kept next to the values the listener was given.
                        show("Auth.getLoginType", Auth.getLoginType())
                        show("Auth.getAccount", Auth.getAccount()?.vid)
                        signedIn(show)
                    }
                })
            }
        })
    }

    /**
     * Writes two string values and only after the write answers starts three reads at once. Logout
     * sits in the getUsersData listener alone, so it may run before get or getMyData have
     * answered.
     */
    private fun signedIn(show: (String, Any?) -> Unit) {
        DataStore.set(mapOf("level" to "3", "coins" to "10"), object : DataStore.DataStoreSetListener {
            override fun onDataStoreSet(result: ResultAPI) {
                show("DataStore.set(level, coins)", result)
                DataStore.get("level", object : DataStore.DataStoreGetListener {
                    override fun onDataStoreGet(result: ResultAPI, data: String?) = show("DataStore.get(level)", "$result, $data")
                })
                DataStore.getMyData(object : DataStore.DataStoreMyDataListener {
                    override fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>) = show("DataStore.getMyData", "$result, $myData")
                })
                DataStore.getUsersData("level", object : DataStore.DataStoreUsersDataListener {
                    override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>) {
                        show("DataStore.getUsersData(level)", "$result, $usersData")
                        Auth.logout(object : Auth.AuthLogoutListener {
                            override fun onAuthLogout(result: ResultAPI?) = show("Auth.logout", result)
                        })
                    }
                })
            }
        })
    }
}
