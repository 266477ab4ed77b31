/*
 * Bridges the Promotion module to a Unity game. Each public method forwards a call to a static
 * Promotion method, and most of them pass a listener that turns the result into a string and hands
 * it to Unity through UnitySendMessage. The Activity and the reflected send method are static and
 * shared by every instance. So the activity constructor and then init() must run before any
 * callback can reach Unity; until then sendMessageToUnity only logs. Most callback messages are
 * the ResultAPI error code, a tab, then a JSON payload, an integer view code or nothing; the share
 * callback sends the code alone.
 */
package com.daldavel.module.hivepromotion.plugin;

import android.app.Activity;

import com.daldavel.module.hivepromotion.Promotion;
import com.galvivo.promotion.PromotionUAShareDialog;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionUnityPlugin
{
  /**
   * Holds the last-constructed plugin; either constructor sets it, and getInstance() creates one
   * if none exists yet.
   */
  private static PromotionUnityPlugin instance = null;

  /**
   * Shared by all instances; only the activity constructor sets it, and init() and showUAShare()
   * do nothing while it is null.
   */
  private static Activity activity = null;
  /**
   * Holds UnityPlayer.UnitySendMessage, found by reflection in init(); it stays null if init() was
   * skipped or the lookup failed, and then sendMessageToUnity drops every message.
   */
  private static Method method_unitySendMessage = null;

  protected static String unityObjectName;

  public static String VERSION = "2022.08.12";

  public PromotionUnityPlugin()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, Constructor");
    instance = this;
  }

  /**
   * Stores act in the static field, so an instance built later with the no-argument constructor
   * still sees this activity.
   */
  public PromotionUnityPlugin(Activity act)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, Constructor with activity");
    activity = act;
    instance = this;
  }

  /**
   * Creates an instance without an activity when none exists; init() on that instance works only
   * if an activity was stored earlier through the other constructor.
   */
  public static PromotionUnityPlugin getInstance()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getInstance");
    if (instance == null) {
      instance = new PromotionUnityPlugin();
    }
    return instance;
  }

  public static String getVersion()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getVersion");
    return Promotion.getVersion();
  }

  public void getAppInvitationData(String invite_url, String data_url, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getAppInvitationData");

    // The callback sends "code\tdata", where data is AppInvitationData.toString(); when data is
    // null the text after the tab is empty, for example "0\t" for an error code of 0.
    Promotion.getAppInvitationData(invite_url, data_url, new Promotion.AppInvitationDataListener()
    {
      public void onAppInvitationData(ResultAPI result, Promotion.AppInvitationData data)
      {
        StringBuilder resultString = new StringBuilder();

        if (data != null) {
          resultString.append(String.valueOf(result.getErrorCode())).append('\t');
          resultString.append(data.toString());
        }
        else {
          resultString.append(String.valueOf(result.getErrorCode())).append('\t');
          resultString.append("");
        }
        sendMessageToUnity("getAppInvitationData", unityObjectName, "setUnityPromotionAppInvitationDataHandler", resultString.toString());

        if (resultString.toString() != null)
          LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getAppInvitationData resultString : " + resultString.toString());
      }
    });
  }

  public void getBadgeInfo(String category, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBadgeInfo");

    Promotion.getBadgeInfo(category, new Promotion.PromotionBadgeInfoListener()
    {
      public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBadge> badges)
      {
        // Fills the array by index from each badge's toJSON(); if a JSONException stops the loop,
        // the entries put so far are still sent below.
        JSONArray jsonArray = new JSONArray();
        try {
          for (int i = 0; i < badges.size(); i++) {
            jsonArray.put(i, badges.get(i).toJSON());
          }
        }
        catch (JSONException e) {
          LoggerImpl.INSTANCE.w("PromotionUnityPlugin, getBadgeInfo, exception : " + e.toString());
        }

        StringBuilder resultString = new StringBuilder();
        // Sent even after a failure above; for example, an error code of 0 with no badges gives
        // "0\t[]".
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(jsonArray.toString());

        sendMessageToUnity("getBadgeInfo", unityObjectName, "setUnityPromotionBadgeHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBadgeInfo resultString : " + resultString.toString());
      }
    });
  }

  public void getBannerInfo(String category, String mode, String filter, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBannerInfo");

    Promotion.getBannerInfo(category, mode, filter, new Promotion.GetBannerInfoListener()
    {
      public void onGetBannerInfoData(ResultAPI result, String responseData)
      {
        // responseData is parsed as a JSON array whose elements must be objects; each one is
        // rebuilt through BannerInfoData, and its toJSON() form is sent instead of the raw text.
        if (responseData != null) {
          try {
            JSONArray responseDataArray = new JSONArray();
            JSONArray rawArray = new JSONArray(responseData);
            for (int i = 0; i < rawArray.length(); i++) {
              JSONObject obj = (JSONObject)rawArray.get(i);
              Promotion.BannerInfoData data = new Promotion.BannerInfoData(obj);

              responseDataArray.put(data.toJSON());
            }

            StringBuilder resultString = new StringBuilder();
            resultString.append(String.valueOf(result.getErrorCode())).append('\t');
            resultString.append(responseDataArray.toString());
            sendMessageToUnity("getBannerInfo", unityObjectName, "setUnityPromotionBannerHandler", resultString.toString());

            LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBannerInfo resultString : " + resultString.toString());
            // Returning here keeps the fallback message below from being sent a second time for
            // the same callback.
            return;
          }
          catch (Exception e) {
            LoggerImpl.INSTANCE.w("PromotionUnityPlugin, getBannerInfo exception : " + e.toString());
          }
        }
        // Reached when responseData is null or parsing failed: Unity gets the error code, a tab
        // and an empty payload.
        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append("");
        sendMessageToUnity("getBannerInfo", unityObjectName, "setUnityPromotionBannerHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBannerInfo, resultString : " + resultString.toString());
      }
    });
  }

  /**
   * Maps the offerwall state to an integer for Unity: ENABLED gives 0, UNKNOWN gives 2, and every
   * other state keeps the default 1.
   */
  public int getOfferwallState()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getOfferwallState");

    Promotion.OfferwallState offerwallState = Promotion.getOfferwallState();

    int state = 1;

    switch (offerwallState) {
    case ENABLED:
      state = 0;
      break;
    case UNKNOWN:
      state = 2;
      break;
    default:
      break;
    }

    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getOfferwallState : " + String.valueOf(state));

    return state;
  }

  public void getViewInfo(int type, String category, String mode, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getViewInfo");

    Promotion.PromotionCustomType promotionCustomType = null;

    // The integer from Unity picks the custom type: 0 is VIEW, 1 is BOARD, 2 is SPOT and 3 is
    // DIRECT; any other value leaves the type null, and it is passed to Promotion.getViewInfo as
    // is.
    switch (type) {
    case 0:
      promotionCustomType = Promotion.PromotionCustomType.VIEW;
      break;
    case 1:
      promotionCustomType = Promotion.PromotionCustomType.BOARD;
      break;
    case 2:
      promotionCustomType = Promotion.PromotionCustomType.SPOT;
      break;
    case 3:
      promotionCustomType = Promotion.PromotionCustomType.DIRECT;
    }

    Promotion.getViewInfo(promotionCustomType, category, mode, new Promotion.PromotionViewInfoListener()
    {
      public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> viewInfos)
      {
        // Same encoding as getBadgeInfo: the code, a tab, then a JSON array of each view info's
        // toJSON(), which is partial if a JSONException stops the loop.
        JSONArray jsonArray = new JSONArray();
        try {
          for (int i = 0; i < viewInfos.size(); i++) {
            jsonArray.put(i, viewInfos.get(i).toJSON());
          }
        }
        catch (JSONException e) {
          LoggerImpl.INSTANCE.w("PromotionUnityPlugin, getViewInfo exception : " + e.toString());
        }

        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(jsonArray.toString());

        sendMessageToUnity("getViewInfo", unityObjectName, "setUnityPromotionInfoHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getViewInfo resultString : " + resultString.toString());
      }
    });
  }

  public void init()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, init");

    // Without a stored activity, Promotion is not initialised and the Unity send method is not
    // looked up.
    if (activity != null) {
      Promotion.init(activity);
      try {
        // Reflection avoids a compile-time dependency on Unity's player class; a failed lookup is
        // only logged and leaves every later callback unsent.
        method_unitySendMessage = Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
      }
      catch (Exception exception) {
        LoggerImpl.INSTANCE.w("PromotionUnityPlugin, init exception : " + exception.toString());
      }
    }
  }

  public void setAdditionalInfo(String info)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, setAdditionalInfo");

    Promotion.setAdditionalInfo(info);

    // The info string is logged only when non-null, while a null value is still forwarded to
    // Promotion above.
    if (info != null)
			LoggerImpl.INSTANCE.iL("PromotionUnityPlugin, setAdditionalInfo : " + info);
  }

  public void showCustomContents(int type, String category, String mode, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showCustomContents");

    // Each type also picks the base result code that the callback reports; an unmatched type
    // leaves the custom type null and the base code 0.
    int resultViewType = 0;
    Promotion.PromotionCustomType promotionCustomType = null;

    switch (type) {
    case 0:
      promotionCustomType = Promotion.PromotionCustomType.VIEW;
      resultViewType = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
      break;
    case 1:
      promotionCustomType = Promotion.PromotionCustomType.BOARD;
      resultViewType = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
      break;
    case 2:
      promotionCustomType = Promotion.PromotionCustomType.SPOT;
      resultViewType = Promotion.PromotionWebviewNativeResult.SPOT_OPEN.getValue();
      break;
    case 3:
      promotionCustomType = Promotion.PromotionCustomType.DIRECT;
      resultViewType = Promotion.PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
    }

    // Final copies let the anonymous listener, which runs later, read the chosen type and base
    // code.
    final Promotion.PromotionCustomType fType = promotionCustomType;
    final int fResultViewType = resultViewType;

    Promotion.showCustomContents(promotionCustomType, category, mode, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
        // fResult starts at the open code for this type. CLOSED moves it one past that code,
        // playback events replace it with the shared START_PLAYBACK or FINISH_PLAYBACK codes, and
        // GOBACK picks the go-back code for the type in fType. For type 1, CLOSED sends the
        // CUSTOM_BOARD_OPEN value plus one, while GOBACK sends CUSTOM_BOARD_GOBACK.
        int fResult = fResultViewType;

        if (type == Promotion.PromotionViewResultType.CLOSED) fResult++;
        if (type == Promotion.PromotionViewResultType.START_PLAYBACK)
          fResult = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
        else if (type == Promotion.PromotionViewResultType.FINISH_PLAYBACK)
          fResult = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
        // GOBACK is resolved from the captured type, not from the event, because each custom type
        // has its own go-back code.
        if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionCustomType.VIEW))
          fResult = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
        else if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionCustomType.BOARD))
          fResult = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
        else if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionCustomType.SPOT))
          fResult = Promotion.PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
        else if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionCustomType.DIRECT)) {
          fResult = Promotion.PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
        }

        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(String.valueOf(fResult));

        sendMessageToUnity("showCustomContents", unityObjectName, "setUnityPromotionViewHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showCustomContents resultString : " + resultString.toString());
      }
    });
  }

  public void showExit(String category, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showExit");
    Promotion.showExit(category, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
        // Starts from the MORE_GAMES_OPEN code; CLOSED sends that code plus one, NEED_TO_EXIT
        // sends it plus two, and any other event sends the open code itself.
        int resultViewType = Promotion.PromotionWebviewNativeResult.MORE_GAMES_OPEN.getValue();

        if (type == Promotion.PromotionViewResultType.CLOSED) resultViewType++;
        else if (type == Promotion.PromotionViewResultType.NEED_TO_EXIT) resultViewType += 2;

        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(String.valueOf(resultViewType));
        sendMessageToUnity("showExit", unityObjectName, "setUnityPromotionViewHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showExit resultString : " + resultString.toString());
      }
    });
  }

  public void showNativeReview(String reviewModuleId)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showNativeReview");

    // The listener is empty, so no result of the native review is sent to Unity.
    Promotion.showNativeReview(reviewModuleId, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
      }
    });
  }

  public void showOfferwall(String category, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showOfferwall");

    Promotion.showOfferwall(category, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
        // Same scheme as showCustomContents with OFFERWALL_OPEN as the base: CLOSED adds one,
        // playback events use the shared codes, and GOBACK uses OFFERWALL_GOBACK.
        int resultViewType = Promotion.PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();

        if (type == Promotion.PromotionViewResultType.CLOSED) resultViewType++;
        if (type == Promotion.PromotionViewResultType.START_PLAYBACK)
          resultViewType = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
        else if (type == Promotion.PromotionViewResultType.FINISH_PLAYBACK)
          resultViewType = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
        if (type == Promotion.PromotionViewResultType.GOBACK) {
          resultViewType = Promotion.PromotionWebviewNativeResult.OFFERWALL_GOBACK.getValue();
        }
        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(String.valueOf(resultViewType));
        sendMessageToUnity("showOfferwall", unityObjectName, "setUnityPromotionViewHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showOfferwall resultString : " + resultString.toString());
      }
    });
  }

  public void showPromotion(int type, int popup, String category, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showPromotion");

    Promotion.PromotionViewType promotionType = null;
    int resultViewType = 0;

    // Types -1 (BANNERLEGACY) and 0 (BANNER) both report BANNER_OPEN as their base code; any other
    // value leaves the view type null and the base code 0.
    switch (type) {
    case -1:
      promotionType = Promotion.PromotionViewType.BANNERLEGACY;
      resultViewType = Promotion.PromotionWebviewNativeResult.BANNER_OPEN.getValue();
      break;
    case 0:
      promotionType = Promotion.PromotionViewType.BANNER;
      resultViewType = Promotion.PromotionWebviewNativeResult.BANNER_OPEN.getValue();
      break;
    case 1:
      promotionType = Promotion.PromotionViewType.NEWS;
      resultViewType = Promotion.PromotionWebviewNativeResult.NEWS_OPEN.getValue();
      break;
    case 2:
      promotionType = Promotion.PromotionViewType.NOTICE;
      resultViewType = Promotion.PromotionWebviewNativeResult.NOTICE_OPEN.getValue();
    }

    // Only 1 means popup; 0 or any other value gives false.
    boolean fPopup = popup == 1;

    final Promotion.PromotionViewType fType = promotionType;
    final int fResultViewType = resultViewType;

    Promotion.showPromotion(promotionType, fPopup, category, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
        int fResult = fResultViewType;

        // CLOSED sends the base code plus one, and playback events replace it with the shared
        // playback codes.
        if (type == Promotion.PromotionViewResultType.CLOSED) fResult++;
        if (type == Promotion.PromotionViewResultType.START_PLAYBACK)
          fResult = Promotion.PromotionWebviewNativeResult.START_PLAYBACK.getValue();
        else if (type == Promotion.PromotionViewResultType.FINISH_PLAYBACK)
          fResult = Promotion.PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
        // GOBACK is remapped only for NEWS and NOTICE; for the banner types a GOBACK event reports
        // the base open code unchanged.
        if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionViewType.NEWS))
          fResult = Promotion.PromotionWebviewNativeResult.NEWS_GOBACK.getValue();
        else if ((type == Promotion.PromotionViewResultType.GOBACK) && (fType == Promotion.PromotionViewType.NOTICE))
          fResult = Promotion.PromotionWebviewNativeResult.NOTICE_GOBACK.getValue();
        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(String.valueOf(fResult));
        sendMessageToUnity("showPromotion", unityObjectName, "setUnityPromotionViewHandler", resultString.toString());

        if (resultString.toString() != null)
          LoggerImpl.INSTANCE.i("PromotionUnityPlugin, init resultString : " + resultString.toString());
      }
    });
  }

  public void showReview(String reviewModuleId, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showReview");

    Promotion.showReview(reviewModuleId, new Promotion.PromotionViewListener()
    {
      public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type)
      {
        // Only CLOSED changes the code, to REVIEW_OPEN plus one; every other event sends
        // REVIEW_OPEN.
        int resultViewType = Promotion.PromotionWebviewNativeResult.REVIEW_OPEN.getValue();

        if (type == Promotion.PromotionViewResultType.CLOSED) resultViewType++;
        StringBuilder resultString = new StringBuilder();
        resultString.append(String.valueOf(result.getErrorCode())).append('\t');
        resultString.append(String.valueOf(resultViewType));
        sendMessageToUnity("showReview", unityObjectName, "setUnityPromotionViewHandler", resultString.toString());

        if (resultString.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showReview resultString : " + resultString.toString());
      }
    });
  }

  public void showUAShare(String inviteMessage, String inviteLink, final String unityObjectName)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showUAShare");

    // With no stored activity, the call returns without showing the dialog or notifying Unity.
    if (activity != null){
      final String fInviteMessage = inviteMessage;
      final String fInviteLink = inviteLink;
      // The share dialog is shown from the UI thread; the final copies of the arguments let the
      // Runnable capture them.
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          Promotion.showUAShare(fInviteMessage, fInviteLink, new PromotionUAShareDialog.PromotionShareListener()
          {
            public void onPromotionShare(ResultAPI result)
            {
              // This message carries only the error code, with no tab or payload.
              String fResult = String.valueOf(result.getErrorCode());

              sendMessageToUnity("showUAShare", unityObjectName, "setUnityPromotionShareHandler", fResult);
            }
          });
        }
      });
    }
  }

  public void updatePromotionData()
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, updatePromotionData");
    Promotion.updatePromotionData();
  }

  /**
   * Delivers message to the named GameObject's listener method through the reflected static
   * UnitySendMessage, hence the null receiver in invoke; method is used only in log lines. If
   * init() has not stored the method, nothing is sent.
   */
  private void sendMessageToUnity(String method, String unityObjectName, String listener, String message)
  {
    LoggerImpl.INSTANCE.i("PromotionUnityPlugin, sendMessageToUnity (" + method + ")");

    if (method_unitySendMessage != null)
      try {
        method_unitySendMessage.invoke(null, new Object[] { unityObjectName, listener, message });
      }
      catch (Exception e) {
        LoggerImpl.INSTANCE.w("PromotionUnityPlugin, sendMessageToUnity exception (" + method + ") : " + e.toString());
      }
  }
}
