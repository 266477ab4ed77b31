package com.galvivo

import org.json.JSONObject

/**
 * The in-app purchase types a game receives from the market API (BaseMarketAPI): markets,
 * products, receipts and the listeners its operations answer.
 */
object IAPV4 {
    /** A market; value is the market's name in the IAP server's answers and the selection page. */
    enum class IAPV4Type(val value: String) {
        NOT_SELECTED(""),
        GOOGLE("google"),
        LEBI("lebi"),
        ONESTORE("onestore");

        companion object {
            fun getType(value: String?): IAPV4Type = values().firstOrNull { it.value == value } ?: NOT_SELECTED
        }
    }

    /**
     * A product of the IAP server's product_list, with the market's price. Throws when the entry
     * has no market_pid.
     */
    class IAPV4Product(json: String) {
        private val jsonObject = JSONObject(json)
        val marketPid: String = jsonObject.getString("market_pid")
        val productType: String = jsonObject.optString("product_type")
        val currency: String = jsonObject.optString("currency")
        val price: Double = jsonObject.optDouble("price", 0.0)
        val displayPrice: String = jsonObject.optString("display_price")
        val title: String = jsonObject.optString("title")
        val productDescription: String = jsonObject.optString("product_description")

        override fun toString() = "IAPV4Product $jsonObject"
    }

    /**
     * A completed purchase: hiveiapReceipt is the IAP server's receipt for the game server to
     * verify before it gives the product.
     */
    class IAPV4Receipt(
        val type: IAPV4Type,
        val product: IAPV4Product?,
        val iapPayload: String?,
        val quantity: Int,
        val hiveiapReceipt: String
    ) {
        override fun toString() = "IAPV4Receipt(type=$type, product=${product?.marketPid}, iapPayload=$iapPayload, quantity=$quantity, hiveiapReceipt=$hiveiapReceipt)"
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapV4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }
}
