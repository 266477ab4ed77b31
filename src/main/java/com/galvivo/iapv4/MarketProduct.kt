/*
 * A market product's pid, currency, price, title and description sit in private fields, read
 * through properties and changed only through the set methods. Subclasses build the server's JSON
 * in toJSONObject.
 */
package com.galvivo.iapv4

import org.json.JSONObject

/** A product as a market describes it; toJSONObject is what the IAP server is sent. */
abstract class MarketProduct {
    private var pid = ""
    private var currency = ""
    /**
     * Stays 0.0 until setMarketPrice is called; the other fields start empty.
     */
    private var price = 0.0
    private var title = ""
    private var description = ""

    val marketPid: String get() = pid
    val marketCurrency: String get() = currency
    val marketPrice: Double get() = price
    val marketTitle: String get() = title
    val marketDescription: String get() = description

    fun setMarketPid(value: String) { pid = value }
    fun setMarketCurrency(value: String) { currency = value }
    fun setMarketPrice(value: Double) { price = value }
    fun setMarketTitle(value: String) { title = value }
    fun setMarketDescription(value: String) { description = value }

    abstract fun toJSONObject(): JSONObject
}
