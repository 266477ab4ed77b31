// Stand-in for Google Play Billing's Purchase: one purchase record, read from its JSON, with its signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    /**
     * Reads only purchaseToken, while the real Purchase first takes a "token" key.
     */
    public String getPurchaseToken() { return parsedJson.optString("purchaseToken"); }
    public int getQuantity() { return parsedJson.optInt("quantity", 1); }
    /**
     * A missing acknowledged key gives false here, while the real Purchase defaults it to true.
     */
    public boolean isAcknowledged() { return parsedJson.optBoolean("acknowledged"); }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = parsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (parsedJson.has("productId")) {
            products.add(parsedJson.optString("productId"));
        }
        return products;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = parsedJson.optString("obfuscatedAccountId", null);
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
