/*
 * Routes plugin calls for sharing, permission requests, update completion and the in-app browser
 * to com.galvivo.PlatformHelper. executeNative is the dispatcher: it checks that HiveActivity is
 * initialized, then runs the named method on the UI thread of the recent activity. The
 * callback-based methods build a reply with HivePlugin.createResponse from the result and the
 * original params, then push it through the shared callEngine to targetObject. completeUpdate
 * sends no reply at all.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.platformhelper.PlatformShare;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges plugin calls to com.galvivo.PlatformHelper. Results go back asynchronously through
 * callEngine to targetObject, and every method returns "" right away.
 */
public class PlatformHelper {

    private ICallEngine callEngine;

    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public void completeUpdate(String targetObject, JSONObject jsonParam) {

        // A missing completeState reads as 0 through optInt.
        int completeState = jsonParam.optInt("completeState");
        com.galvivo.PlatformHelper.completeUpdate(completeState);
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {

        // Without an initialized activity there is no UI thread to post to, so the call is logged
        // as an error and nothing is dispatched.
        if (HiveActivity.INSTANCE.isActivityInitialized() == false) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Dispatch is deferred to the UI thread, so executeNative returns before the chosen method
        // runs and the inner return values are discarded.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Method names are matched exactly; a name that matches none of the four does
                // nothing and sends no reply.
                if ("share".equals(method)) {
                    share(targetObject, jsonParam);

                } else if ("requestUserPermissions".equals(method)) {
                    requestUserPermissions(targetObject, jsonParam);

                } else if ("completeUpdate".equals(method)) {
                    completeUpdate(targetObject, jsonParam);

                } else if ("showInAppBrowser".equals(method)) {
                    showInAppBrowser(targetObject, jsonParam);

                }
            }
        });

        return "";
    }

    public String requestUserPermissions(String targetObject, JSONObject jsonParam) {

        // If requests is missing or an entry fails to read, the list keeps whatever was gathered
        // before the failure, possibly nothing, and the permission request is still made with it.
        JSONArray requestListArray = new JSONArray();
        List<String> requestList = new ArrayList<String>();
        try {
            requestListArray = jsonParam.getJSONArray("requests");
            for (int i = 0; i < requestListArray.length(); i++) {
                requestList.add(requestListArray.getString(i));
            }
        } catch (Exception e) {
        }

        com.galvivo.PlatformHelper.INSTANCE.requestUserPermissions(requestList,
                new com.galvivo.PlatformHelper.RequestUserPermissionsListener() {

                    @Override
                    public void onRequestUserPermissions(ResultAPI result, List<String> granted, List<String> denied) {

                        // The reply adds granted and denied as JSON arrays next to whatever
                        // createResponse builds from the result.
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);

                        try {
                            JSONArray grantedJson = new JSONArray();
                            for (String str : granted) {
                                grantedJson.put(str);
                            }
                            response.put("granted", grantedJson);
                            JSONArray deniedJson = new JSONArray();
                            for (String str : denied) {
                                deniedJson.put(str);
                            }
                            response.put("denied", deniedJson);
                        } catch (Exception ex) {
                        }

                        // The reply is sent even if adding the arrays failed, in which case it
                        // lacks them.
                        callEngine.callEngine(targetObject, response.toString());
                    }
                });

        return "";
    }

    public String share(String targetObject, JSONObject jsonParam) {

        // Missing keys fall back to 0 for shareType and "" for subject and text.
        int shareType = jsonParam.optInt("shareType");
        String subject = jsonParam.optString("shareSubject");
        String text = jsonParam.optString("shareText");
        JSONArray pathsJson = new JSONArray();
        String[] paths;
        try {
            // For example, shareMedia ["a.png","b.png"] gives a two-element paths array; a missing
            // or non-array shareMedia throws JSONException and becomes an empty array, so the
            // share still goes ahead with no media.
            pathsJson = jsonParam.getJSONArray("shareMedia");
            paths = new String[pathsJson.length()];

            for (int i = 0; i < pathsJson.length(); i++) {
                paths[i] = pathsJson.getString(i);
            }
        } catch (JSONException ex) {
            paths = new String[0];
        }

        PlatformShare pfShare = new PlatformShare();
        pfShare.setShareType(shareType);
        pfShare.setSubject(subject);
        pfShare.setText(text);
        pfShare.setMedia(paths);

        com.galvivo.PlatformHelper.INSTANCE.share(pfShare, new com.galvivo.PlatformHelper.PlatformHelperListener() {

            @Override
            public void onShare(Boolean isSuccess) {

                // Success maps to a default ResultAPI; failure maps to code -99 with CommonUnknown
                // and an empty message.
                ResultAPI result = null;
                if (isSuccess.booleanValue()) {
                    result = new ResultAPI();
                } else {
                    result = new ResultAPI(-99, ResultAPI.Code.CommonUnknown, "");
                }

                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                try {
                    // isSuccess is added alongside the result fields so the caller can read the
                    // flag directly.
                    response.put("isSuccess", isSuccess);
                } catch (Exception ex) {
                }

                callEngine.callEngine(targetObject, response.toString());
            }
        });

        return "";
    }

    public String showInAppBrowser(String targetObject, JSONObject jsonParam) {

        // param is read as a JSON string, not a nested object; a missing key gives "" to
        // createFromJson.
        String inAppBrowserParam = jsonParam.optString("param");
        com.galvivo.PlatformHelper.InAppBrowserParam param = com.galvivo.PlatformHelper.InAppBrowserParam.Companion.createFromJson(inAppBrowserParam);

        // When createFromJson yields null, no browser is shown and no reply is ever sent to
        // targetObject.
        if (param != null) {
            com.galvivo.PlatformHelper.INSTANCE.showInAppBrowser(param, (result) -> {
                // The result from the browser callback goes straight into createResponse, with no
                // extra fields added.
                this.callEngine.callEngine(targetObject, HivePlugin.createResponse(result, jsonParam).toString());
            });
        }

        return "";
    }
}
