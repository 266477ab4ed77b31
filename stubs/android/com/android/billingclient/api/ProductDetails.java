// Stand-in for Google Play Billing's ProductDetails: one product of the stand-in's catalogue, read from its JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String jsonString;
    private final JSONObject parsedJson;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Parses without checking fields, so a missing productId or type gives empty strings from the
     * getters, while the real ProductDetails constructor rejects an empty product id or type with
     * IllegalArgumentException.
     */
    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.parsedJson = new JSONObject(jsonString);
        JSONObject oneTime = parsedJson.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = parsedJson.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
        }
    }

    public String getProductId() { return parsedJson.optString("productId"); }
    public String getProductType() { return parsedJson.optString("type"); }
    public String getName() { return parsedJson.optString("name"); }
    public String getDescription() { return parsedJson.optString("description"); }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + jsonString + "', parsedJson=" + parsedJson + ", productId='" + getProductId()
                + "', productType='" + getProductType() + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;
        OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }
        public String getFormattedPrice() { return json.optString("formattedPrice"); }
        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;
        private final PricingPhases pricingPhases;
        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
            this.pricingPhases = new PricingPhases(json.optJSONArray("pricingPhases"));
        }
        public String getOfferToken() { return json.optString("offerToken"); }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();
        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++) pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
        }
        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static final class PricingPhase {
        private final JSONObject json;
        PricingPhase(JSONObject json) { this.json = json; }
        public String getFormattedPrice() { return json.optString("formattedPrice"); }
        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }
}
