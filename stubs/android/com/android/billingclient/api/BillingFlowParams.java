// Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow buys and for whom.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams = new ArrayList<>();
    String obfuscatedAccountId;
    String oldPurchaseToken;
    boolean offerPersonalized;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParams.clear(); params.productDetailsParams.addAll(list); return this; }
        public Builder setIsOfferPersonalized(boolean offerPersonalized) { params.offerPersonalized = offerPersonalized; return this; }
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { params.obfuscatedAccountId = obfuscatedAccountId; return this; }
        /**
         * Keeps only the old purchase token and drops the replacement mode set on the update
         * params, while the real params keep both.
         */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { params.oldPurchaseToken = update.oldPurchaseToken; return this; }
        /**
         * Returns the builder's own object without checks, while the real build rejects a flow
         * with no product details.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();
            public Builder setProductDetails(ProductDetails productDetails) { params.productDetails = productDetails; return this; }
            public Builder setOfferToken(String offerToken) { params.offerToken = offerToken; return this; }
            public ProductDetailsParams build() { return params; }
        }
    }

    public static final class SubscriptionUpdateParams {
        String oldPurchaseToken;
        int replacementMode;

        public static Builder newBuilder() { return new Builder(); }

        public interface ReplacementMode {
            int WITH_TIME_PRORATION = 1;
        }

        public static final class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();
            public Builder setOldPurchaseToken(String purchaseToken) { params.oldPurchaseToken = purchaseToken; return this; }
            public Builder setSubscriptionReplacementMode(int replacementMode) { params.replacementMode = replacementMode; return this; }
            public SubscriptionUpdateParams build() { return params; }
        }
    }
}
