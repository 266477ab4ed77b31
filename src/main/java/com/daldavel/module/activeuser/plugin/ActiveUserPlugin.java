/*
 * Forwards the results of the ActiveUser base class to a Unity game as Unity messages. The
 * constructor looks up UnityPlayer.UnitySendMessage by reflection and registers this object as
 * both the user-agree and the active-user notifier. Each getUnity and showUnity method stores an
 * anonymous callback in an inherited field and then starts the matching base-class request. When
 * that callback fires, the result value and any data are joined with tabs and sent to the Unity
 * object and method the caller named. Notifier results reach Unity only after the matching
 * setUnity callback method has stored both names.
 */
package com.daldavel.module.activeuser.plugin;

import android.app.Activity;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class ActiveUserPlugin extends ActiveUser implements UserAgreeNotifier, ActiveUserNotifier {

	public static final String VERSION = "2022.08.12";
	
	/**
	 * Static, so it is shared by all instances and reassigned by each construction; it stays null
	 * when the Unity class cannot be found, and every message is then dropped.
	 */
	private static Method method_unitySendMessage = null;
	
	private String unityUserAgreeCallbackObjName = null;
	private String unityUserAgreeCallbackFuncName =	null;
	
	private String unityActiveUserCallbackObjName = null;
	private String unityActiveUserCallbackFuncName = null;
	
	public ActiveUserPlugin(Activity activity) {
		super(activity);
		LoggerImpl.INSTANCE.i("ActiveUserPlugin");
		
		try {
			// Get a handle to unity's UnitySendMessage function
			Class player = Class.forName("com.unity3d.player.UnityPlayer");
			// Looks for a static method that takes three Strings: target object, method name and
			// message.
			method_unitySendMessage = player.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("ActiveUserPlugin exception : " + e.toString());
		}
		
		// After this registration, base-class results arrive through onUserAgreeResult and
		// onActiveUserResult below.
		super.setUserAgreeNotifier(this);
		super.setActiveUserNotifier(this);
	}

	/**
	 * funcName appears only in log lines. The receiver passed to invoke is null because the method
	 * is static, and invoke failures are logged, not rethrown.
	 */
	private void sendMessageToUnity(String funcName, String objName, String callbackName, String message) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, sendMessageToUnity (" + funcName + ")");
		// Send the message to unity via method_unitySendMessage, if it was found
		if(method_unitySendMessage != null) {
			try {
				method_unitySendMessage.invoke(null, objName, callbackName, message);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("ActiveUserPlugin, sendMessageToUnity exception (" + funcName + ") : " + e.toString());
			}
		}
	}

	
	public void getUnityNoticePopupInfo(String objName, String callbackName) {

		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityNoticePopupInfo");
		
		// The callback captures objName and callbackName, so the reply goes to the Unity target
		// given in this call; a later call replaces the stored field.
		npiCBWithData = new NoticePopupInfoCBWithData() {
			@Override
			public void noticePopupInfoCBWithData(SHOW_POPUP eResult, String strData) {
				
				String resultValue = String.valueOf(eResult.getValue());
				
				// The message is the enum's numeric value, a tab, then the data; for example, a
				// value of 1 with data "abc" gives "1\tabc".
				sendMessageToUnity("getUnityNoticePopupInfo", objName, callbackName, (resultValue + "\t" + strData));
			}
		};
		
		super.getNoticePopupInfo(npiCBWithData);
	}
	
	public void getUnityPermissionViewData(String objName, String callbackName) {

		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityPermissionViewData");
		
		pvdCBWithData = new PermissionViewDataCBWithData() {
			@Override
			public void permissionViewDataCBWithData(String strData) {

				// Concatenating with "" turns a null strData into the text "null" rather than
				// passing null.
				sendMessageToUnity("getUnityPermissionViewData", objName, callbackName, ("" + strData));
			}
		};
		
		super.requestPermissionViewData(pvdCBWithData);
	}
	
	public void getUnityRequestUserPermissions(String strData, String objName, String callbackName) {
	
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityRequestUserPermissions");
		
		rpCBWithData = new RequestPermissionCBWithData() {
			@Override
			public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE eResult, String permission, String strData) {
				String resultValue = String.valueOf(eResult.getValue());
				
				// The message has three tab-separated fields: state value, permission, then data.
				sendMessageToUnity("getUnityRequestUserPermissions", objName, callbackName,
						(resultValue + "\t" + permission + "\t" + strData));
			}
		};
		
		super.requestUserPermissions(strData, rpCBWithData);
	}

	
	@Override
	public void onActiveUserResult(int errCode) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, onActiveUserResult");
		// If either name is unset, the result is logged but not forwarded.
		if(unityActiveUserCallbackObjName != null && unityActiveUserCallbackFuncName != null) {
			sendMessageToUnity("onActiveUserResult", unityActiveUserCallbackObjName, unityActiveUserCallbackFuncName, String.valueOf(errCode));
		}
	}

	@Override
	public void onUserAgreeResult(int errCode) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, onUserAgreeResult");
		if(unityUserAgreeCallbackObjName != null && unityUserAgreeCallbackFuncName != null) {
			sendMessageToUnity("onUserAgreeResult", unityUserAgreeCallbackObjName, unityUserAgreeCallbackFuncName, String.valueOf(errCode));
		}
	}
	
	/**
	 * Package-private; the names are stored as given, and passing null for either one stops
	 * forwarding.
	 */
	void setUnityActiveUserCallback(String objName, String callbackMethod) {
		unityActiveUserCallbackObjName = objName;
		unityActiveUserCallbackFuncName = callbackMethod;
	}

	void setUnityUserAgreeCallback(String objName, String callbackMethod) {
		unityUserAgreeCallbackObjName = objName;
		unityUserAgreeCallbackFuncName = callbackMethod;
	}

	public void showUnityNoticePopup(String objName, String callbackName) {

		LoggerImpl.INSTANCE.i("ActiveUserPlugin, showUnityNoticePopup");
		
		nspCBWithData = new NoticeShowPopupCBWithData() {
		
			@Override
			public void noticeShowPopupCBWithData(POPUP_STATE eResult) {
				String resultValue = String.valueOf(eResult.getValue());
				// Only the popup state value is sent, with no extra data field.
				sendMessageToUnity("showUnityNoticePopup", objName, callbackName, ("" + resultValue));
			}
		};
		
		super.showNoticePopup(nspCBWithData);
	}
}
