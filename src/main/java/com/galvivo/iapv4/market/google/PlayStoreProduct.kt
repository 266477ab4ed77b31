/*
 * Wraps a Google Play Billing ProductDetails as a MarketProduct, copying id, type, price,
 * currency, title and description into local fields and into the base class's market setters. The
 * details constructor reads prices from the first pricing phase of the first subscription offer
 * for subscriptions, and from the one-time offer otherwise. The id-only constructor leaves
 * everything but the id at defaults. toJSONObject starts from the raw market JSON cut out of
 * ProductDetails.toString() and overlays the local fields.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {

    /**
     * Stays null for products built from an id alone.
     */
    var productDetails: ProductDetails? = null
        internal set
    var productId: String = ""
        internal set
    var type: String = ""
        internal set
    var price: String = ""
        internal set
    var priceAmountMicros: Long = 0L
        internal set
    var priceCurrencyCode: String = ""
        internal set
    var title: String = ""
        internal set
    var description: String = ""
        internal set

    /**
     * Takes the text between the "jsonString='" and "', parsedJson=" markers of
     * ProductDetails.toString(). With null details, both substring calls find no marker and return
     * "null" unchanged.
     */
    private val originalMarketJson: String
        get() {
            return productDetails.toString().substringAfter("ProductDetails{jsonString='").substringBefore("', parsedJson=")
        }

    override fun toJSONObject(): JSONObject {
        return try {
            // For "null" or any other unparsable text, parsing throws and the fallback empty
            // object is used instead.
            JSONObject(originalMarketJson)
        } catch (e: Throwable) {
            JSONObject()
        }.apply {
            // These puts overwrite any same-named keys that came from the market JSON.
            put("product_id", productId)
            put("type", type)
            put("price", price)
            put("price_amount_micros", priceAmountMicros)
            put("price_currency_code", priceCurrencyCode)
            put("title", title)
            put("description", description)
        }
    }

    /**
     * All fields except the id are still defaults here, so the base class receives an empty
     * currency, a 0.0 price and empty texts.
     */
    constructor(product_id: String) {
        productId = product_id
        setMarketPid(product_id)
        setMarketCurrency(priceCurrencyCode)
        setMarketPrice(priceAmountMicros.toDouble())
        setMarketTitle(title)
        setMarketDescription(description)
    }

    constructor(details: ProductDetails) {
        productDetails = details
        productId = details.productId
        type = details.productType

        // type이 subs라면 subscriptionOfferDetails에서 가격 정보를 가져와야 함.
        when (type) {
            BillingClient.ProductType.SUBS -> {
                // Uses let rather than ?.let, so when the offer data is missing the fields are set
                // to "", 0 and "".
                details.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0).let {
                    price = it?.formattedPrice ?: ""
                    priceAmountMicros = it?.priceAmountMicros ?: 0L
                    priceCurrencyCode = it?.priceCurrencyCode ?: ""
                }
            }
            else -> {
                details.oneTimePurchaseOfferDetails.let {
                    price = it?.formattedPrice ?: ""
                    priceAmountMicros = it?.priceAmountMicros ?: 0L
                    priceCurrencyCode = it?.priceCurrencyCode ?: ""
                }
            }
        }
        title = details.name
        description = details.description

        setMarketPid(productId)
        setMarketCurrency(priceCurrencyCode)
        // Converts micros to currency units, so 1990000 micros becomes 1.99.
        setMarketPrice(priceAmountMicros / 1000000.0)
        setMarketTitle(title)
        setMarketDescription(description)
    }

    override fun toString(): String = "PlayStoreProduct Info\n product_id: $productId\n type: $type\n price: $price\n price_amount_micros: $priceAmountMicros\n price_currency_code: $priceCurrencyCode\n title: $title\n name: ${productDetails?.name}\n description: $description\n productDetails: ${originalMarketJson}"
}
