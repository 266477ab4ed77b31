package com.galvivo.iapv4

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the last market list and product list per pid type, so a request can send the dates it
 * holds (cache_date, update_date) and the server may leave out what did not change.
 */
internal object IapV4NetworkCache {
    data class CachedSpec(val pidType: String)

    private class CachedProducts(val updateDate: String, val products: JSONArray)

    private val markets = HashMap<CachedSpec, JSONArray>()
    private val products = HashMap<CachedSpec, CachedProducts>()
    private val marketProducts = HashMap<CachedSpec, String>()

    /** [{market_id, update_date}] of the cached markets, or null when none is cached. */
    @Synchronized
    fun getCachedMarketUpdateDate(cachedSpec: CachedSpec): JSONArray? {
        val cached = markets[cachedSpec] ?: return null
        return JSONArray().apply {
            for (i in 0 until cached.length()) {
                val market = cached.getJSONObject(i)
                put(JSONObject().put("market_id", market.opt("market_id")).put("update_date", market.opt("update_date")))
            }
        }
    }

    /**
     * The market list to use: an answered entry whose market_id and update_date match a cached one
     * is taken from the cache (the server may answer it with those two keys only). The result is
     * cached; null and the cache cleared when the answer holds no market.
     */
    @Synchronized
    fun compareMarketList(cachedSpec: CachedSpec, marketList: JSONArray?): JSONArray? {
        if (marketList == null || marketList.length() == 0) {
            markets.remove(cachedSpec)
            return null
        }
        val cached = markets[cachedSpec]
        val merged = JSONArray()
        for (i in 0 until marketList.length()) {
            val market = marketList.getJSONObject(i)
            var same: JSONObject? = null
            for (j in 0 until (cached?.length() ?: 0)) {
                val old = cached!!.getJSONObject(j)
                if (old.optInt("market_id") == market.optInt("market_id") && old.optString("update_date") == market.optString("update_date")) same = old
            }
            merged.put(same ?: market)
        }
        markets[cachedSpec] = merged
        return merged
    }

    @Synchronized
    fun getCachedProductUpdateDate(cachedSpec: CachedSpec): String? = products[cachedSpec]?.updateDate

    /**
     * The product list to use: without a product_list in the answer, the cached one when the
     * update_date is the cached one, else null. An answered list is cached with its date.
     */
    @Synchronized
    fun compareProductProducts(cachedSpec: CachedSpec, productList: JSONArray?, updateDate: String): JSONArray? {
        if (productList == null) {
            return products[cachedSpec]?.takeIf { it.updateDate == updateDate }?.products
        }
        products[cachedSpec] = CachedProducts(updateDate, productList)
        return productList
    }

    /** Market product info other than the last one sent drops the cached products. */
    @Synchronized
    fun compareMarketProducts(cachedSpec: CachedSpec, marketProductInfo: JSONObject?) {
        val info = marketProductInfo?.toString() ?: return
        if (marketProducts[cachedSpec] != info) {
            products.remove(cachedSpec)
            marketProducts[cachedSpec] = info
        }
    }

    @Synchronized
    fun removeCachedProducts(cachedSpec: CachedSpec) {
        products.remove(cachedSpec)
    }
}
