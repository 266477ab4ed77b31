/*
 * Bridges offerwall events from the Offerwall base class to a Unity game object. The constructor
 * looks up Unity's static UnitySendMessage method by reflection. Each initialize variant first
 * records the target object name and then registers callbacks that forward result codes, and
 * optionally reward details, as string messages to that object.
 */
package com.daldavel.module.offerwall.unityplugin;

import android.app.Activity;

import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class OfferwallUnityPlugin extends Offerwall {

	static String unityObjName;
	/**
	 * Static, so every instance shares it; it stays null when the Unity player class is absent,
	 * and then every message is dropped without error.
	 */
	private static Method method_unitySendMessage;
    public final String PluginVersion = "2022.08.12";


	class OfferwallPluginCallback implements OfferwallCB {

		public void offerwallCallBack(int code) {
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallCallBack");
			sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallCallbackBridge", String.valueOf(code));
		}
	}
	
	class OfferwallRewardPluginCallback implements OfferwallRewardCB {
		/**
		 * Packs the fields tab-separated with a trailing tab, so code 0, product "gem", count 5,
		 * currency "c", message "ok", time 30 becomes "0\tgem\t5\tc\tok\t30\t"; a null string
		 * field appends as "null".
		 */
		public void offerwallRewardCallBack(int code, String productId, int productCount, String currencyId, String message, int remainTime) {
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallRewardCallBack");
			StringBuffer msg = new StringBuffer();
			msg.append(String.valueOf(code));
			msg.append("\t");
			msg.append(productId);
			msg.append("\t");
			msg.append(String.valueOf(productCount));
			msg.append("\t");
			msg.append(currencyId);
			msg.append("\t");
			msg.append(message);
			msg.append("\t");
			msg.append(String.valueOf(remainTime));
			msg.append("\t");
			sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallRewardCallbackBridge", msg.toString());
		}
	}
	
	public OfferwallUnityPlugin(Activity activity) {
		super(activity);
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin");
		try{
			// Failure to find the class or method is only logged, so construction still succeeds
			// outside Unity.
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			method_unitySendMessage = classtype.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
		} catch (Exception e){
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin exception : "+e.toString());
		}
	}
	
	private void sendMessageToUnity(String log, String objName, String method, String msg){
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity ("+log+")");
		if(method_unitySendMessage != null){
			try {
				// The target is null because UnitySendMessage is static; exceptions from the call
				// are logged and not rethrown.
				method_unitySendMessage.invoke(null, objName, method, msg);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity exception ("+log+") : " + e.toString());
			}
		}
	}
		
	public void initializeBridge(String keyhash, boolean debugable, String objName){
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridge");
		// Must be set before initialize, since the callbacks read this static name each time they
		// fire.
		unityObjName = objName;
		initialize(keyhash, debugable, new OfferwallPluginCallback());
	}
	
	public void initializeBridgeEx(String keyhash, boolean debugable, String objName){
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridgeEx");
		unityObjName = objName;
		initializeEx(keyhash, debugable, new OfferwallPluginCallback(), new OfferwallRewardPluginCallback());
	}
}
