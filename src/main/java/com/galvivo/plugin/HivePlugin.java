package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import org.json.JSONObject;

public class HivePlugin {

    /**
     * The answer to one engine call: a copy of the request's fields, plus "resultAPI" (errorCode,
     * code, message) when a result is given.
     */
    public static JSONObject createResponse(ResultAPI result, JSONObject jsonParam) {
        JSONObject response = new JSONObject();
        try {
            if (jsonParam != null) {
                response = new JSONObject(jsonParam.toString());
            }
            if (result != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("errorCode", result.getErrorCode());
                resultJson.put("code", result.getCode().name());
                resultJson.put("message", result.getMessage());
                response.put("resultAPI", resultJson);
            }
        } catch (Exception e) {
        }
        return response;
    }
}
