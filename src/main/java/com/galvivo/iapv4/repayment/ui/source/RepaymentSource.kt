/*
 * Holds the repayment screen's texts and refunded products, all replaced by each update; the
 * totals are recomputed from items on every read.
 */
package com.galvivo.iapv4.repayment.ui.source

import org.json.JSONObject

/** What the repayment screen shows, read from the IAP server's refund information. */
class RepaymentSource {
    /** One refunded product: fullCount purchases to repay, completeCount of them repaid. */
    class Item(val marketPid: String, val title: String, val fullCount: Int, val completeCount: Int) {
        val isComplete: Boolean get() = completeCount >= fullCount
    }

    var guideTitle = ""
    var guideContent = ""
    var csCode = ""
    var inquiryUrl = ""
    val items = ArrayList<Item>()

    val fullCount: Int get() = items.sumOf { it.fullCount }
    /**
     * Each item's repaid count is capped at its own fullCount, so surplus on one product cannot
     * cover another: items complete 5 of 2 and 0 of 1 give 2 of 3, and isFullComplete stays false.
     */
    val completeCount: Int get() = items.sumOf { minOf(it.completeCount, it.fullCount) }
    val isFullComplete: Boolean get() = completeCount >= fullCount

    fun update(json: JSONObject) {
        guideTitle = json.optString("guide_title")
        guideContent = json.optString("guide_content")
        csCode = json.optString("cs_code")
        inquiryUrl = json.optString("inquiry_url")
        items.clear()
        // Without refund_list, items stays empty, so fullCount is 0 and isFullComplete is true.
        val list = json.optJSONArray("refund_list") ?: return
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            items.add(Item(item.optString("market_pid"), item.optString("title"), item.optInt("full_count"), item.optInt("complete_count")))
        }
    }
}
