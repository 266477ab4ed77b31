/*
 * Passes a Peppermint result on to Unity. run turns the JSON into a string, and sendMessageToUnity
 * calls the static UnitySendMessage method that HubUnityController looked up by reflection. The
 * message goes to the game object and method named at construction.
 */
package com.daldavel.peppermint.unityplugin;

import com.daldavel.peppermint.PeppermintCallback;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

import org.json.JSONObject;

class HubUnityCallback implements PeppermintCallback
{
	private String _gameObjectName;
	private String _callbackName;

	public HubUnityCallback(String _gameObjectName, String _callbackName) {
		this._gameObjectName = _gameObjectName;
		this._callbackName = _callbackName;
	}
	
	private void sendMessageToUnity (String method, String gameObjectName, String functionName, String message)
	{
		LoggerImpl.INSTANCE.i("HubUnityController, sendMessageToUnity (" + method + ")");
		final Method unitySendMessage = HubUnityController.method_unitySendMessage;
		if (unitySendMessage == null) {
			return;
		}

		try
		{
			unitySendMessage.invoke(null, gameObjectName, functionName, message);
		}
		catch (Exception e)
		{
			LoggerImpl.INSTANCE.w("HubUnityController, sendMessageToUnity exception (" + method + ") : " + e.toString());
		}
	}
	
	@Override
	public void run(JSONObject json) {
		// A null result still reaches Unity, as an empty string. If no UnitySendMessage method was
		// found, the message is dropped after the log line, and an exception from the invoke is
		// only logged as a warning.
		final String text = ( json == null ) ? "" : json.toString();
		sendMessageToUnity("HubUnityCallback.run", _gameObjectName, _callbackName, text);
	}
}
