/*
 * Turns a finished GetNotice maintenance query into exactly one callback on the listener, and
 * every listener call is posted to the main looper. A network failure, a server failure or a
 * notice_show other than 1 posts its result straight away and returns. Otherwise the response
 * becomes a MaintenanceModel. When isShow is true, an app update flow runs first, and a
 * MaintenanceDialog is hosted in a HiveUiActivity only if that flow reports false.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Implements the function type so an instance can be handed over directly as the GetNotice
 * completion callback; apiName only tags the callback logs.
 */
internal class CheckMaintenanceAction(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: Auth.AuthMaintenanceListener
) : (GetNotice, Auth.AuthMaintenanceInfo?) -> Unit {

	override fun invoke(protocol: GetNotice, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) {

		// The funnel log is sent on every invocation, before any result is checked.
		AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

		// Assigned only in the notice_show == 1 branch; every other branch returns, so the dialog
		// code below always sees it initialised.
		val maintenanceModel: MaintenanceDialog.MaintenanceModel

		// The outer check is the transport result; the inner one is the server's own success flag.
		if(protocol.response.result.isSuccess) {
			if (protocol.response.isSuccess) {
				if (protocol.response.notice_show == 1) {
					// Unrecognised action codes fall back to EXIT, so a notice_action of 0 or 4
					// yields EXIT.
					val type = when (protocol.response.notice_action) {
						1 -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
						2 -> MaintenanceDialog.MaintenanceActionType.EXIT
						3 -> MaintenanceDialog.MaintenanceActionType.DONE
						else -> MaintenanceDialog.MaintenanceActionType.EXIT
					}

					val extraButtons = mutableListOf<MaintenanceDialog.MaintenanceExtraButton>().also { list ->
						protocol.response.button_list?.also { array ->
							for(i in 0 until array.length()) {
								// The try wraps each entry separately, so a malformed entry is
								// logged and skipped while the rest are still parsed.
								try {
									// Entries that are not JSON objects are skipped without
									// logging.
									array.optJSONObject(i)?.also { json ->
										val extraType = MaintenanceDialog.MaintenanceActionType.findValue(json.optInt("action")) ?: MaintenanceDialog.MaintenanceActionType.DONE
										// Unknown button action codes become DONE, unlike the main
										// action, which defaults to EXIT; a missing url or button
										// text becomes an empty string through optString.
										list.add(MaintenanceDialog.MaintenanceExtraButton(action = extraType, url = json.optString("url"), text = json.optString("button")))
									}
								} catch (e: Exception) {
									LoggerImpl.w(Auth.TAG, "[checkMaintenance] exButtons parse Exception: $e")
								}
							}
						}
					}

					maintenanceModel = MaintenanceDialog.MaintenanceModel(
						title = protocol.response.notice_title,
						message = protocol.response.notice_message,
						ok = protocol.response.notice_button,
						action = type,
						url = protocol.response.notice_url,
						remainTime = protocol.response.remaining_time,
						extraButtons = extraButtons
					)
				} else {
					// No notice to show counts as success and reports null info, discarding
					// authMaintenanceInfo.
					Handler(Looper.getMainLooper()).post {
						val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $protocol")
						LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
						listener.onAuthMaintenance(result, null)
					}
					return
				}
			} else {
				Handler(Looper.getMainLooper()).post {
					val result = ResultAPI(
						-8,
						ResultAPI.Code.AuthResponseFailCheckMaintenance,
						"checkMaintenance server error : $protocol"
					)
					LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
					listener.onAuthMaintenance(result, null)
				}
				return
			}
		} else {
			Handler(Looper.getMainLooper()).post {
				val result = ResultAPI(
					-98,
					ResultAPI.Code.AuthNetworkErrorCheckMaintenance,
					"${protocol.response.result}"
				)
				LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
				listener.onAuthMaintenance(result, null)
			}
			return
		}


		if (isShow) {
			val type = AppUpdate.appUpdateType(authMaintenanceInfo)
			AppUpdate.launchAppUpdateFlow(type) {
				// A true result skips the dialog and reports success with the info.
				if (it) {
					Handler(Looper.getMainLooper()).post {
						val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $protocol")
						LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
						listener.onAuthMaintenance(result, authMaintenanceInfo)
					}
				} else {
					HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = object :
						OnActivityLifecycle() {
						// Relies on onCreate running before onConfigurationChanged or onDestroy,
						// which both read it.
						lateinit var dialog: MaintenanceDialog

						override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
							super.onConfigurationChanged(activity, newConfig)
							dialog.onConfigurationChanged(activity, newConfig)
						}

						override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
							super.onCreate(activity, savedInstanceState)
							// Both dismiss paths finish the hosting activity before posting the
							// result.
							dialog = MaintenanceDialog(activity, maintenanceModel, object : MaintenanceDialog.OnDismissListener {
								override fun onDismiss(dialog: DialogInterface) {
									activity.finish()
									Handler(Looper.getMainLooper()).post {
										val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $protocol")
										LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
										listener.onAuthMaintenance(result, authMaintenanceInfo)
									}
								}

								override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
									activity.finish()
									Handler(Looper.getMainLooper()).post {
										// Only DONE yields code 0; TIMEOVER, OPEN_URL, EXIT and
										// any other action yield -17, each with its own Code.
										val result = when (buttonAction) {
											MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "")
											MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "")
											MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "")
											MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthMaintenanceActionDone, "")
											else -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit, "")
										}

										LoggerImpl.apiCallbackLog(
											Auth.TAG,
											apiName,
											result.toString()
										)
										listener.onAuthMaintenance(result, authMaintenanceInfo)
									}
								}
							})

							dialog.show()
						}

						override fun onDestroy(activity: Activity) {
							// Dismisses the dialog only when the activity is destroyed while
							// isCalledFinish is false.
							if (!isCalledFinish) {
								dialog.dismiss()
							}
							super.onDestroy(activity)
						}
					})
				}
			}
		} else {
			// With isShow false, neither the update flow nor the dialog runs, and success is
			// reported with the info.
			Handler(Looper.getMainLooper()).post {
				val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $protocol")
				LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
				listener.onAuthMaintenance(result, authMaintenanceInfo)
			}
		}
	}
}
