/*
 * Exposes Peppermint calls to Unity scripts as methods that take plain strings and return an int
 * status. The constructor finds Unity's static UnitySendMessage by reflection and stores it in a
 * static field shared with every HubUnityCallback. InitializeEx must run once to create the
 * Peppermint object; until then every other request method returns -16 and does nothing. Each
 * request wraps the given game object and method names in a new HubUnityCallback, so its JSON
 * result comes back to Unity as a string message. Parameters that carry JSON text are parsed
 * first, and a parse failure returns 1201 before Peppermint is called.
 */
package com.daldavel.peppermint.unityplugin;

import android.app.Activity;

import com.daldavel.peppermint.Peppermint;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class HubUnityController
{
	private Activity mainActivity = null;	/*!< Activity handle */
	private Peppermint peppermint = null;	/*!< Peppermint object */

	/**
	 * HubUnityCallback invokes this with a null receiver because UnitySendMessage is static. While
	 * it is null, every callback drops its message after logging.
	 */
	public static Method method_unitySendMessage;	/*!< UnitySendMessage method */
	
	/** Controller constructor with unity activity
	 * 
	 * @param unityActivity Unity activity
	 */
	public HubUnityController(Activity unityActivity) {
		LoggerImpl.INSTANCE.i("HubUnityController");
		this.mainActivity = unityActivity;

		// The Unity class is looked up at run time. If the lookup throws, only a warning is logged
		// and the field keeps whatever an earlier construction stored. Requests still run, but
		// their results cannot reach Unity.
		try
		{
			final Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
			method_unitySendMessage = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
		}
		catch (Exception e)
		{
			LoggerImpl.INSTANCE.w("HubUnityController exception : " + e.toString());
		}
	}

	/** function peppermint async request
	 * 
	 */
	public int AsyncRequest(String method, String params, String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, AsyncRequest");
		// -16 is returned whenever InitializeEx has not yet created the Peppermint object. The
		// same guard opens every request method except InitializeEx.
		if ( peppermint == null ) { return -16; }

		JSONObject json = null;
		try {
			// Null or empty params become an empty JSON object, so the request is still sent. Text
			// that is not a JSON object, such as abc, throws JSONException and yields 1201 without
			// calling asyncRequest.
			if ( params == null || params.length() == 0 )
				json = new JSONObject();
			else
				json = new JSONObject(params);
			// Peppermint's own int status is returned to Unity unchanged. The JSON result goes
			// through the new callback to the named game object and method.
			return peppermint.asyncRequest(method, json, new HubUnityCallback(gameObjectName, callbackObject));
		} catch ( JSONException e ) {
			return 1201;
		}
	}

	/** function peppermint auth
	 * 
	 */
	public int Auth(String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, Auth");
		if ( peppermint == null ) { return -16; }
		return peppermint.auth(new HubUnityCallback(gameObjectName, callbackObject));
	}
	
	/** function peppermint auth parameterized
	 * 
	 */
	public int AuthWithParam(String authType, String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, AuthWithParam");
		if ( peppermint == null ) { return -16; }
		
		JSONObject json = null;
		try {
			// authType must itself be JSON object text, such as {"k":"v"}, not a bare word. A
			// plain word fails to parse and returns 1201 without calling authWithParam.
			if ( authType == null || authType.length() == 0 )
				json = new JSONObject();
			else
				json = new JSONObject(authType);
			return peppermint.authWithParam(json, new HubUnityCallback(gameObjectName, callbackObject));
		} catch ( JSONException e ) {
			return 1201;
		}
	}

	/** Acquire uid from peppermint
	 * 
	 */
	public int GuestAcquireUid(String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, GuestAcquireUid");
		if ( peppermint == null ) { return -16; }
		return peppermint.guestAcquireUid(new HubUnityCallback(gameObjectName, callbackObject));
	}
	
	/** GuestBind uid from peppermint
	 * 
	 */
	public int GuestBind(String uid, String sessionkey, String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, GuestBind");
		if ( peppermint == null ) { return -16; }
		return peppermint.guestBind(uid, sessionkey, new HubUnityCallback(gameObjectName, callbackObject));
	}
	
	/** Initialize peppermint, if not yet initialized
	 * 
	 */
	public int InitializeEx(String config, int compressType)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, InitializeEx");
		// Only the first call creates and initializes Peppermint. Because the field is set before
		// initializeEx runs, later calls return 0 without using config or compressType, whatever
		// the first call returned.
		if ( peppermint != null ) { return 0; }
		peppermint = new Peppermint(mainActivity);
		return peppermint.initializeEx(config, compressType);
	}
	
	/** Peppermint Logout
	 * 
	 */
	public int Logout(String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, Logout");
		if ( peppermint == null ) { return -16; }
		return peppermint.logout(new HubUnityCallback(gameObjectName, callbackObject));
	}
	
	/** Peppermint SetAuthDialogClear
	 * 
	 */
    public int SetAuthDialogClear() {
        LoggerImpl.INSTANCE.i("HubUnityController, SetAuthDialogClear");
        if (peppermint == null) { return -16; }
        return peppermint.setAuthDialogClear();
    }

	/** Peppermint setPGSAutoLoginWithCB
	 * 
	 */
    public int SetPgsAuthLoginWithCB(String gameObjectName, String callbackObject) {
        LoggerImpl.INSTANCE.i("HubUnityController, SetPgsAuthLoginWithCB");
        if (peppermint == null) { return -16; }
        return peppermint.setPGSAutoLoginWithCB(new HubUnityCallback(gameObjectName, callbackObject));
    }
	
	/** Peppermint Showdialog
	 * 
	 */
    public int ShowDialog(String dialogType, String gameObjectName, String callbackObject) {
        LoggerImpl.INSTANCE.i("HubUnityController, ShowDialog");
        if (peppermint == null) { return -16; }
        return peppermint.showDialog(dialogType, new HubUnityCallback(gameObjectName, callbackObject));
    }
	
	/** Peppermint Showdialog for Chatbot
	 * 
	 */
    public int ShowDialogForChatbot(String dialogType, String gameObjectName, String callbackObject) {
        LoggerImpl.INSTANCE.i("HubUnityController, ShowDialogForChatbot");
        if (peppermint == null) { return -16; }
        return peppermint.showDialogForChatbot(dialogType, new HubUnityCallback(gameObjectName, callbackObject));
    }
	
	/** function peppermint social API request
	 * 
	 */
	public int SocialRequest(String type, String text, String params, String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, SocialRequest");
		if ( peppermint == null ) { return -16; }
		
		JSONObject json = null;
		try {
			if ( params == null || params.length() == 0 )
				json = new JSONObject();
			else
				json = new JSONObject(params);
			return peppermint.socialRequest(type, text, json, new HubUnityCallback(gameObjectName, callbackObject));
		} catch ( JSONException e ) {
			return 1201;
		}
	}
	
	
	/** function peppermint account delete
	 * 
	 */
	public int UserDelete(String gameObjectName, String callbackObject)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, UserDelete");
		if ( peppermint == null ) { return -16; }
		return peppermint.userDelete(new HubUnityCallback(gameObjectName, callbackObject));
	}


	/** get peppermint object
	 * 
	 */
	public Peppermint getPeppermint() { return peppermint; }
}
