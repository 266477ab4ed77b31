/*
 * Keeps shared state and helpers for a Google Play Games sign-in that goes through Peppermint. The
 * Peppermint object and the enablePGSAutoLogin flag are static, so every caller sees the same
 * values, and setEnablePGSAutoLogin(true) must come first or prepareAutoLoginForPGS and
 * pgsPlayerIdUpdate stop at their first check. Both of those then check Play services and the
 * games-v2 provider, and start a thread that asks the Play Games provider for a player id. That
 * thread sends the id to Peppermint as an asyncRequest and stores identifiers from the reply as
 * module properties. prepareAutoLoginForPGS answers its callback with JSON objects carrying type,
 * error_code, error_msg and loginType, while pgsPlayerIdUpdate only logs its failures.
 */
package com.daldavel.peppermint.util;

import android.text.TextUtils;

import com.daldavel.module.modulemanager.ModuleUtilManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialV4;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.core.Configuration;
import com.galvivo.core.HiveCoreInitializer;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter;

import org.json.JSONObject;

public class PeppermintUtilManager {
    private final static String LOG_TAG = "PeppermintUtilManager";
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    public static PeppermintUtilManager peppermintUtilManager = new PeppermintUtilManager();
    /**
     * Built with the no-argument constructor and separate from the one HubUnityController creates.
     * Both private request helpers send through it.
     */
    private static Peppermint peppermint = new Peppermint();

    /**
     * Off by default. Because it is static, a change made through setEnablePGSAutoLogin by any
     * caller applies to every later check.
     */
    private static boolean enablePGSAutoLogin = false;

    /**
     * Instantiates a new PeppermintUtilManager.
     */
    private PeppermintUtilManager() {
    }

    /**
     * Gets the singleton instance.
     *
     * @return the PeppermintUtilManager instance
     */
    public static PeppermintUtilManager getInstance() {
        return peppermintUtilManager;
    }

    /**
     * Exchanges the Play Games player id for a Peppermint session with the
     * aca_login_play_games_service request. responseCallback gets Peppermint's reply, or null when
     * the lookup fails, the id is empty, or building the request throws.
     */
    private void requestUidSessionFromPlayerId(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId");
        SocialV4ProviderAdapter socialV4ProviderAdapter
                = SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE_PLAY_GAMES);

        socialV4ProviderAdapter.requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, String pid) {
                // Both a Success code and a non-empty pid are required. Either one missing sends
                // null to the callback instead of a request.
                if ((resultAPI.getCode() == ResultAPI.Code.Success) && !TextUtils.isEmpty(pid)) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task success");
                    try {
                        // pid is expected to be JSON object text. appid from Configuration and did
                        // from AuthImpl are added to it before sending, and a parse or put failure
                        // lands in the catch below.
                        JSONObject json = new JSONObject(pid);
                        json.put("appid", Configuration.INSTANCE.getAppId());
                        json.put("did", AuthImpl.INSTANCE.getDID());
                        peppermint.asyncRequest("aca_login_play_games_service", json, responseCallback);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "requestUidSessionFromPlayerId, task process exception");
                        responseCallback.run(null);
                    }
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task fail");
                    responseCallback.run(null);
                }
            }
        });
    }

    /**
     * Uses the same player-id lookup as requestUidSessionFromPlayerId but sends
     * aca_login_play_games_service_set. Here the result code is not checked, only that pid is
     * non-empty. When pid is empty or does not parse, only a log line is written and
     * responseCallback is not called.
     */
    private void requestUpdatePlayerId(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId");
        SocialV4ProviderAdapter socialV4ProviderAdapter
                = SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE_PLAY_GAMES);

        socialV4ProviderAdapter.requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, String pid) {
                if (!TextUtils.isEmpty(pid)) {
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId asyncRequest call.");
                        JSONObject json = new JSONObject(pid);
                        // A failure adding appid or the stored peppermint property is only logged.
                        // The request is still sent with whatever fields were added before the
                        // failure.
                        try {
                            json.put("appid", Configuration.INSTANCE.getAppId());
                            json.put("peppermint", ModuleUtilManager.getInstance().getProperty("peppermint"));
                        } catch (Exception e2) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "requestUpdatePlayerId json exception : " + e2.toString());
                        }
                        peppermint.asyncRequest("aca_login_play_games_service_set", json, responseCallback);
                    } catch (Exception e1) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "requestUpdatePlayerId json parse exception : " + e1.toString());
                    }
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json is null.");
                }
            }
        });
    }

    /**
     * Fail response for PGS.
     *
     * @param cmd           the command type
     * @param error_code    the error_code
     * @param error_message the error_message
     * @param callback      the callback to peppermint
     */
    public void failResponseForPGS(String cmd, int error_code, String error_message, PeppermintCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS");
        if (callback == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("type", cmd);
            json.put("error_code", error_code);
            json.put("error_msg", error_message);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "failResponseForePGS exception : " + e.toString());
        }
        callback.run(json);
    }

    /**
     * Gets the enablePGSAutoLogin value.
     *
     * @return the enablePGSAutoLogin value
     */
    public boolean getEnablePGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getEnablePGSAutoLogin (" + enablePGSAutoLogin + ")");
        return enablePGSAutoLogin;
    }

    /**
     * Gets the stored peppermint and guest session type.
     *
     * @return the type of session
     */
    public String getPeppermintSessionType() {
        // The guest key is checked before the peppermint key, so with peppermint=a and
        // peppermint_guest=b stored the result is peppermint_guest. Empty values count as absent,
        // and an exception while reading either key gives null.
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType");
        String existPeppermintKey = null;
        String existGuestKey = null;

        try {
            existPeppermintKey = Property.Companion.getINSTANCE().getValue("peppermint");
            existGuestKey = Property.Companion.getINSTANCE().getValue("peppermint_guest");
            if (!TextUtils.isEmpty(existGuestKey)) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint_guest");
                return "peppermint_guest";
            }
            if (!TextUtils.isEmpty(existPeppermintKey)) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint");
                return "peppermint";
            }
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "getPeppermintSessionType exception : " + e.toString());
        }

        LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type is null");
        return null;
    }

    /**
     * Check PGS is available.
     *
     * @return the result of availability.
     */
    public boolean isPGSAvailable() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable");
        boolean isAvailable = false;
        // The check is made with the context saved by HiveCoreInitializer. Any exception it throws
        // is logged and reported as false.
        try {
            isAvailable = Android.INSTANCE.isGooglePlayServicesAvailable(HiveCoreInitializer.initContext, false, 0);
            if (isAvailable) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable true");
                return true;
            }
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable exception : " + e.toString());
        }

        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable false");
        return false;
    }

    /**
     * Update on the background for PlayerId.
     */
    public void pgsPlayerIdUpdate()
    {
        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate");
        // Returns silently, with nothing reported, when auto login is off, Play services are
        // missing, or the provider is not games v2.
        if (!enablePGSAutoLogin) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate enablePGSAutoLogin false");
            return;
        }
        if (!Android.INSTANCE.isGooglePlayServicesAvailable(HiveCoreInitializer.initContext, false, 0) ||
                !SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE_PLAY_GAMES).isGamesV2()) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate isGooglePlayServicesAvailable or isGamesV2 false");
            return;
        }
        // The player-id round trip runs on a new thread, and this method returns without waiting
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestUpdatePlayerId(new PeppermintCallback() {
                    @Override
                    public void run(JSONObject responseJsonData) {
                        if (responseJsonData != null) {
                            try {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate, callback json : " + responseJsonData.toString());
                                // Only error_code 0 updates the stored player id, and a null id is
                                // stored as an empty string. A missing error_code or
                                // google_player_id throws and is only logged, leaving the previous
                                // value in place.
                                int error_code = responseJsonData.getInt("error_code");
                                if (error_code == 0) {
                                    String pgs_playerid = responseJsonData.getString("google_player_id");
                                    ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPGS_PLAYERID(), (pgs_playerid == null) ? "" : pgs_playerid);
                                }
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.w(LOG_TAG, "pgsPlayerIdUpdate exception : " + e.toString());
                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Check requires on the background for PlayerId.
     *
     * @param responseCallback the callback to peppermint.
     */
    public void prepareAutoLoginForPGS(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS on");
        // The checks run in a fixed order, and each answers responseCallback at once. Disabled
        // auto login gives 2000 with loginType hive, a stored session gives 2402, and missing Play
        // services or a non-games-v2 provider gives 2401. Only when all pass does the background
        // login start.
        if (!enablePGSAutoLogin) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin false");

            JSONObject json = new JSONObject();
            try {
                json.put("type", "pgs/check_login");
                json.put("error_code", 2000);
                json.put("error_msg", "Not enable pgs auto login.");
                json.put("loginType", "hive");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin exception : " + e.toString());
            }
            responseCallback.run(json);
            return;
        }

        // Any stored session blocks the Play Games login. A peppermint session is reported with
        // loginType auto_hive and a guest session with auto_guest, and the key name is echoed in
        // error_msg.
        String existPeppermintKey = getInstance().getPeppermintSessionType();
        if (existPeppermintKey != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exist.");

            JSONObject json = new JSONObject();
            try {
                json.put("type", "pgs/check_login");
                json.put("error_code", 2402);
                json.put("error_msg", "Session is already exist.(" + existPeppermintKey + ")");
                json.put("loginType", existPeppermintKey.equals("peppermint") ? "auto_hive" : "auto_guest");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exception : " + e.toString());
            }
            responseCallback.run(json);
            return;
        }

        if (!Android.INSTANCE.isGooglePlayServicesAvailable(HiveCoreInitializer.initContext, false, 0) ||
                !SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE_PLAY_GAMES).isGamesV2()) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable false or isGamesV2 false.");

            JSONObject json = new JSONObject();
            try {
                json.put("type", "pgs/check_login");
                json.put("error_code", 2401);
                json.put("error_msg", "Google service is not available.");
                json.put("loginType", "hive");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable exception : " + e.toString());
            }
            responseCallback.run(json);
            return;
        }

        // Returns without waiting; the outcome reaches the caller only through responseCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestUidSessionFromPlayerId(new PeppermintCallback() {
                    @Override
                    public void run(JSONObject responseJsonData) {
                        if (responseJsonData != null) {
                            LoggerImpl.INSTANCE.iL(LOG_TAG, "prepareAutoLoginForPGS  callback json data : " + responseJsonData.toString());
                            LoggerImpl.INSTANCE.iR(LOG_TAG, "prepareAutoLoginForPGS  callback json data : ");
                        }

                        JSONObject json = new JSONObject();
                        boolean answered = false;
                        try {
                            // A null responseJsonData, which requestUidSessionFromPlayerId passes
                            // on failure, throws here and is answered from the catch with 2403. A
                            // reply without error_code takes the same path.
                            responseJsonData.put("type", "pgs/check_login");
                            int error_code = responseJsonData.getInt("error_code");
                            // All four fields are read by the json.put calls before any property
                            // is written, so a missing field throws before anything is stored. On
                            // success the uid, session key and peppermint values become module
                            // properties.
                            if (error_code == 0) {
                                json.put("uid", responseJsonData.getString("uid"));
                                json.put("did", responseJsonData.getString("did"));
                                json.put("sessionkey", responseJsonData.getString("sessionkey"));
                                json.put("peppermint", responseJsonData.getString("peppermint"));
                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID(), responseJsonData.getString("uid"));
                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID_SESSION_TOKEN(), responseJsonData.getString("sessionkey"));
                                ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPEPPERMINT(), responseJsonData.getString("peppermint"));
                                responseJsonData.put("loginType", "auto_hive");
                            } else {
                                // A non-zero error_code is passed to the caller as received,
                                // tagged hive_pgs, with nothing stored.
                                responseJsonData.put("loginType", "hive_pgs");
                            }

                            if (responseCallback != null) {
                                // If responseCallback throws, the catch only logs it: the caller
                                // already has its answer.
                                answered = true;
                                // The caller receives Peppermint's own reply object, with type and
                                // loginType added.
                                responseCallback.run(responseJsonData);
                            }

                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "prepareAutoLoginForPGS  exception : " + e.toString());

                            // The fallback answer always reports 2403 with loginType hive_pgs,
                            // whatever caused the exception. If one of these puts fails, the
                            // fields added so far are still sent.
                            JSONObject parseErrorJson = new JSONObject();
                            try {
                                parseErrorJson.put("type", "pgs/check_login");
                                parseErrorJson.put("error_code", 2403);
                                parseErrorJson.put("error_msg", "Parsing error.");
                                parseErrorJson.put("loginType", "hive_pgs");
                            } catch (Exception ee) {
                            }

                            if (responseCallback != null && !answered) {
                                responseCallback.run(parseErrorJson);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets the enablePGSAutoLogin.
     *
     * @param enable the enablePGSAutoLogin.
     */
    public void setEnablePGSAutoLogin(boolean enable) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEnablePGSAutoLogin (" + enable + ")");
        // Applies only to later checks. A thread already started by prepareAutoLoginForPGS or
        // pgsPlayerIdUpdate does not look at the flag again.
        enablePGSAutoLogin = enable;
    }

    /**
     * Sets the registration of listener for engagement schemes.
     */
    public void setEngagementForHiveScheme() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEngagementForHiveScheme");
        // The listener's onEngagement has an empty body, so engagement events produce no action
        // here. Readiness is set only after the listener has been registered.
        PromotionImpl.INSTANCE.setEngagementListener(new Promotion.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, Promotion.EngagementEventType event_type, Promotion.EngagementEventState event_state, JSONObject eventJson) {
            }
        });
        PromotionImpl.INSTANCE.setEngagementReady(true);
    }

    /**
     * for Log.
     *
     * @param result           result of Api callback
     * @param funcName         the function name
     * @param responseJsonData the JSONObject data
     */
    public void showLogWithJsonData(ResultAPI result, String funcName, JSONObject responseJsonData) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "showLogWithJsonData");
        // Nothing beyond the entry line is logged when result is null or funcName is empty.
        // Otherwise success or fail follows result's code, and a non-empty JSON body is logged
        // through iL, with any exception from building that text ignored.
        if (result != null && !TextUtils.isEmpty(funcName)) {
            if ((result != null) && (result.getCode() == ResultAPI.Code.Success)) {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + funcName + " success");
            } else {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + funcName + " fail");
            }

            try {
                if (responseJsonData != null && !TextUtils.isEmpty(responseJsonData.toString())) {
                	LoggerImpl.INSTANCE.iL(LOG_TAG, funcName + " responseJsonData : " + responseJsonData.toString());
                }
            } catch (Exception e) {
            }
        }
    }

}
