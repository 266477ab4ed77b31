/*
 * Forwards plugin log calls (tag and msg read from the JSON params) to the matching levels, and
 * reads or replaces the global log filter. Each method answers synchronously through its return
 * value, not through callEngine.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges plugin calls to the Hive logger. Every log method writes each message twice, once
 * through com.galvivo.Logger and once straight to Android logcat.
 */
public class Logger {

    private ICallEngine callEngine;

    public Logger(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Missing tag or msg keys become empty strings through optString, so the call still logs and
     * never throws; the empty return value means there is no payload for the caller.
     */
    public String d(String targetObject, JSONObject jsonParam) {

        final String tag = jsonParam.optString("tag");
        final String msg = jsonParam.optString("msg");
        com.galvivo.Logger.d(tag, msg);
        android.util.Log.d(tag, msg);

        return "";
    }

    public String e(String targetObject, JSONObject jsonParam) {

        final String tag = jsonParam.optString("tag");
        final String msg = jsonParam.optString("msg");
        com.galvivo.Logger.e(tag, msg);
        android.util.Log.e(tag, msg);

        return "";
    }

    public String getLogFilter(String targetObject, JSONObject jsonParam) {

        // The filter is read at call time and returned as this call's string result rather than
        // sent back through callEngine.
        JSONObject response = HivePlugin.createResponse(null, jsonParam);

        com.galvivo.Logger.LogFilter logFilter = com.galvivo.Logger.getLogFilter();

        try {
            JSONObject filterJson = new JSONObject();
            // Enum names are written so that setLogFilter can turn them back with valueOf; a level
            // read here always parses there.
            filterJson.put("coreLog", logFilter.getCoreLog().name());
            filterJson.put("serviceLog", logFilter.getServiceLog().name());
            // If any put fails, the response built so far is still returned, just without a
            // complete logFilter object.
            response.put("logFilter", filterJson);
        } catch (Exception ex) {
        }

        return response.toString();
    }

    public String i(String targetObject, JSONObject jsonParam) {

        final String tag = jsonParam.optString("tag");
        final String msg = jsonParam.optString("msg");
        com.galvivo.Logger.i(tag, msg);
        android.util.Log.i(tag, msg);

        return "";
    }

    /**
     * The generic log call is routed to the verbose level on both loggers.
     */
    public String log(String targetObject, JSONObject jsonParam) {

        final String tag = jsonParam.optString("tag");
        final String msg = jsonParam.optString("msg");
        com.galvivo.Logger.v(tag, msg);
        android.util.Log.v(tag, msg);

        return "";
    }

    public String setLogFilter(String targetObject, JSONObject jsonParam) {

        // When logFilter is absent or not an object, nothing changes and the call returns quietly.
        JSONObject logFilterObj = jsonParam.optJSONObject("logFilter");
        if (logFilterObj != null) {
            try {
                // getString throws on a missing key and valueOf throws on an unknown name; either
                // jumps to the catch before setLogFilter runs, so both levels must parse or the
                // current filter stays as it was.
                com.galvivo.Logger.LogType coreLog = com.galvivo.Logger.LogType.valueOf(logFilterObj.getString("coreLog"));
                com.galvivo.Logger.LogType serviceLog = com.galvivo.Logger.LogType.valueOf(logFilterObj.getString("serviceLog"));
                // A fresh filter is built with both levels, so one call replaces core and service
                // levels together.
                com.galvivo.Logger.LogFilter logFilter = new com.galvivo.Logger.LogFilter();
                logFilter.setCoreLog(coreLog);
                logFilter.setServiceLog(serviceLog);
                com.galvivo.Logger.setLogFilter(logFilter);
            } catch (Exception e) {
            }
        }

        return "";
    }

    public String w(String targetObject, JSONObject jsonParam) {

        final String tag = jsonParam.optString("tag");
        final String msg = jsonParam.optString("msg");
        com.galvivo.Logger.w(tag, msg);
        android.util.Log.w(tag, msg);

        return "";
    }
}
