// Stand-in for Google Play Billing's BillingClient: answers as the Play Store does for a player who does not pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects at once and answers from its own catalogue (two consumables and one subscription).
 * A purchase flow ends USER_CANCELED: the player does not pay. Only a test sets {@link #paid}, and
 * then the flow records the purchase for the flow's account, which queryPurchasesAsync returns until
 * it is consumed (INAPP) and which acknowledgePurchase marks. Callbacks arrive on the main thread,
 * as from the Play Store.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** False (the default) for a player who does not pay. Package-private: set only by test code in this package. */
    static volatile boolean paid = false;

    static final List<String> CATALOGUE = Arrays.asList(
            "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 Gems (Sample Game)\",\"name\":\"100 Gems\",\"description\":\"A pouch of 100 gems.\","
                    + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}",
            "{\"productId\":\"gem_550\",\"type\":\"inapp\",\"title\":\"550 Gems (Sample Game)\",\"name\":\"550 Gems\",\"description\":\"A chest of 550 gems.\","
                    + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\"}}",
            "{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"title\":\"VIP Pass (Sample Game)\",\"name\":\"VIP Pass\",\"description\":\"Daily rewards for a month.\","
                    + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerToken\":\"vip_monthly:monthly\",\"pricingPhases\":[{\"priceAmountMicros\":2990000,"
                    + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$2.99\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}");

    /** The purchases the player owns, kept by the store across clients. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static final AtomicLong orderNumber = new AtomicLong();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * The params are ignored and build() never checks that this was called, unlike Play
         * Billing, whose build() throws an IllegalArgumentException when pending purchases were
         * not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public int getConnectionState() { return connectionState; }
    public boolean isReady() { return connectionState == ConnectionState.CONNECTED; }

    public void startConnection(BillingClientStateListener stateListener) {
        if (connectionState == ConnectionState.CLOSED) {
            main.post(() -> stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed and can't be reused.")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        main.post(() -> {
            if (connectionState != ConnectionState.CONNECTING) return;
            connectionState = ConnectionState.CONNECTED;
            stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() { connectionState = ConnectionState.CLOSED; }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        boolean supported = Arrays.asList("subscriptions", "subscriptionsUpdate", "fff", "bbb").contains(feature);
        return BillingResult.of(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!isReady()) {
            main.post(() -> responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = find(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
        }
        main.post(() -> responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found));
    }

    /**
     * Returns OK once the flow is shown; its outcome reaches the client's PurchasesUpdatedListener:
     * USER_CANCELED unless a test set {@link #paid}.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        if (params.productDetailsParams.isEmpty() || params.productDetailsParams.get(0).productDetails == null) {
            return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "No product details were given.");
        }
        ProductDetails details = params.productDetailsParams.get(0).productDetails;
        if (find(details.getProductId()) == null) return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "The item is not for sale.");
        // The activity is never used and no purchase screen opens, unlike Play Billing, which
        // shows the Play Store purchase screen over it, so the outcome arrives only through the
        // posted listener call.
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "The player closed the purchase."), null));
            return BillingResult.of(BillingResponseCode.OK, "");
        }
        if (findOwned(details.getProductId()) != null) {
            main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
            return BillingResult.of(BillingResponseCode.OK, "");
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", orderNumber.incrementAndGet()))
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 1)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("autoRenewing", ProductType.SUBS.equals(details.getProductType()))
                    .put("acknowledged", false)
                    .put("type", details.getProductType());
            if (params.obfuscatedAccountId != null) json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            purchase = signed(json);
        } catch (JSONException e) {
            return BillingResult.of(BillingResponseCode.ERROR, e.toString());
        }
        synchronized (owned) {
            if (params.oldPurchaseToken != null) owned.removeIf(p -> p.getPurchaseToken().equals(params.oldPurchaseToken));
            owned.add(purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), purchases));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!isReady()) {
            main.post(() -> responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), new ArrayList<>()));
            return;
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) if (typeOf(p).equals(params.productType)) found.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result;
        if (!isReady()) {
            result = BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        } else {
            boolean removed;
            synchronized (owned) {
                removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken) && ProductType.INAPP.equals(typeOf(p)));
            }
            result = removed ? BillingResult.of(BillingResponseCode.OK, "") : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        }
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        if (!isReady()) {
            result = BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        } else {
            synchronized (owned) {
                for (int i = 0; i < owned.size(); i++) {
                    Purchase p = owned.get(i);
                    if (!p.getPurchaseToken().equals(params.purchaseToken)) continue;
                    try {
                        owned.set(i, signed(new JSONObject(p.getOriginalJson()).put("acknowledged", true)));
                        result = BillingResult.of(BillingResponseCode.OK, "");
                    } catch (JSONException e) {
                        result = BillingResult.of(BillingResponseCode.ERROR, e.toString());
                    }
                }
            }
        }
        BillingResult answer = result;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    /** A player with nothing pending gets no message. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        if (!isReady()) return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        // The activity and params are ignored and NO_ACTION_NEEDED always comes back, whereas Play
        // Billing may show the player a message, for example about a declined payment.
        main.post(() -> responseListener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    private static ProductDetails find(String productId) {
        for (String json : CATALOGUE) {
            try {
                ProductDetails details = new ProductDetails(json);
                if (details.getProductId().equals(productId)) return details;
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    private static Purchase findOwned(String productId) {
        synchronized (owned) {
            for (Purchase p : owned) if (p.getProducts().contains(productId)) return p;
        }
        return null;
    }

    private static String typeOf(Purchase purchase) {
        try {
            return new JSONObject(purchase.getOriginalJson()).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The stand-in signs a purchase with the Base64 SHA-256 digest of its JSON. */
    private static Purchase signed(JSONObject json) throws JSONException {
        String text = json.toString();
        try {
            // Unlike Play Billing, which signs purchase data with the app's RSA licence key, this
            // signature matches no public key, so an RSA signature check rejects these purchases.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new JSONException(e.toString());
        }
    }
}
