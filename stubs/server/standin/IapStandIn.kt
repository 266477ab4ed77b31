/*
 * Stand-in for the IAP v4 server (plain JSON): the app's markets with their product catalogues,
 * purchases checked against the market's signature and recorded with their receipts, signatures
 * for the markets that need one, and the refund information of a player who must repay.
 */
package standin

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class IapStandIn(server: StandInServer) {
    class Item(val marketPid: String, val type: String, val currency: String, val price: Double, val title: String, val description: String)
    class Market(val id: Int, val type: String, var updateDate: String, val items: MutableList<Item>)
    /** A purchase the server checked: the player (vid, else uid), the product and its receipt. */
    class Record(val player: String, val marketPid: String, val token: String, val receipt: String)
    /** fullCount purchases of marketPid the player must make again after the refund. */
    class Refund(val player: String, val marketPid: String, val title: String, val fullCount: Int, val since: Int)

    val markets = CopyOnWriteArrayList(listOf(
        Market(1, "google", "2024-05-01 10:00:00", mutableListOf(
            Item("gem_100", "consumable", "USD", 0.99, "100 Gems", "A pouch of 100 gems."),
            Item("gem_550", "consumable", "USD", 4.99, "550 Gems", "A chest of 550 gems."),
            Item("vip_monthly", "subscription", "USD", 2.99, "VIP Pass", "Daily rewards for a month."))),
        Market(2, "lebi", "2024-05-01 10:00:00", mutableListOf(Item("lebi_gem_100", "consumable", "KRW", 1200.0, "100 Gems", "A pouch of 100 gems.")))))
    var marketSelectUrl = ""
    val purchases = CopyOnWriteArrayList<Record>()
    /** The post-purchase reports, as sent. */
    val postPurchases = CopyOnWriteArrayList<JSONObject>()
    val refunds = CopyOnWriteArrayList<Refund>()
    /** The signatures issued, with the fields they sign. */
    val signatures = HashMap<String, String>()

    init {
        server.route("/api_v4/call", StandInServer.Codec.PLAIN) { call ->
            val body = call.body
            val market = markets.firstOrNull { it.id == body.optInt("market_id") }
            when (body.optString("api")) {
                "market" -> market(body)
                "product" -> market?.let { product(it, body) } ?: result(4010, "unknown market")
                "pre-purchase" -> if (market?.items?.any { it.marketPid == body.optString("market_pid") } == true) result(0, "success")
                    else result(4020, "unknown product")
                "purchase" -> market?.let { purchase(it, body) } ?: result(4010, "unknown market")
                "post-purchase" -> result(0, "success").also { postPurchases += body }
                else -> result(4000, "unknown api")
            }
        }
        server.route("/api_v4/signature/vivo", StandInServer.Codec.PLAIN) { call ->
            val fields = call.body.keys().asSequence().filter { it != "api" }.sorted().joinToString("&") { "$it=${call.body.opt(it)}" }
            val signature = hex(MessageDigest.getInstance("SHA-256").digest("stand-in-key&$fields".toByteArray()))
            synchronized(signatures) { signatures[signature] = fields }
            result(0, "success").put("signature", signature)
        }
        server.route("/api_v4/refund/info", StandInServer.Codec.PLAIN) { call ->
            val player = player(call.body)
            val list = JSONArray()
            refunds.filter { it.player == player }.forEach { refund ->
                list.put(JSONObject().put("market_pid", refund.marketPid).put("title", refund.title)
                    .put("full_count", refund.fullCount).put("complete_count", minOf(repaid(refund), refund.fullCount)))
            }
            result(0, "success").put("guide_title", "Refunded purchases").put("cs_code", "CS-$player")
                .put("guide_content", "Purchases of this account were refunded. Buy them again to play on.")
                .put("inquiry_url", "http://cs.stand-in.invalid/inquiry?player=$player").put("refund_list", list)
        }
    }

    /** Records a refund of [fullCount] purchases of [marketPid]; purchases after this one repay it. */
    fun refund(player: String, marketPid: String, title: String, fullCount: Int) {
        refunds += Refund(player, marketPid, title, fullCount, purchases.size)
    }

    /** The purchases of the refunded product the player made since the refund. */
    private fun repaid(refund: Refund) =
        purchases.drop(refund.since).count { it.player == refund.player && it.marketPid == refund.marketPid }

    /** Whether [player] has a refund not yet repaid in full: the login center answers a refund user. */
    fun owes(player: String) = refunds.any { it.player == player && repaid(it) < it.fullCount }

    private fun player(body: JSONObject) = body.optString("vid").ifEmpty { body.optString("uid") }

    /** Markets whose update_date the client holds (cache_date) are answered with their id and date only. */
    private fun market(body: JSONObject): JSONObject {
        val cached = body.optJSONArray("cache_date") ?: JSONArray()
        val list = JSONArray()
        markets.forEach { market ->
            val entry = JSONObject().put("market_id", market.id).put("update_date", market.updateDate)
            val same = (0 until cached.length()).any { cached.getJSONObject(it).optInt("market_id") == market.id &&
                cached.getJSONObject(it).optString("update_date") == market.updateDate }
            if (!same) entry.put("market_type", market.type).put("market_pid_list", JSONArray(market.items.map { it.marketPid }))
            list.put(entry)
        }
        return result(0, "success").put("market_list", list).put("market_select_url", marketSelectUrl)
    }

    /**
     * The market's catalogue priced as the market reports it (market_product_info), leaving out what
     * the market does not sell; no product_list when the client's update_date is current.
     */
    private fun product(market: Market, body: JSONObject): JSONObject {
        val answer = result(0, "success").put("update_date", market.updateDate)
        if (body.optString("update_date") == market.updateDate) return answer
        val info = body.optJSONArray("market_product_info")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val list = JSONArray()
        market.items.forEach { item ->
            val sold = info?.firstOrNull { it.optString("product_id") == item.marketPid }
            if (info != null && sold == null) return@forEach
            val price = sold?.let { it.optLong("price_amount_micros") / 1_000_000.0 } ?: item.price
            val currency = sold?.optString("price_currency_code") ?: item.currency
            list.put(JSONObject().put("market_pid", item.marketPid).put("product_type", item.type).put("currency", currency)
                .put("price", price).put("display_price", sold?.optString("price") ?: "$currency $price")
                .put("title", item.title).put("product_description", item.description))
        }
        return answer.put("product_list", list)
    }

    /** A market purchase whose signature holds is recorded once, by its token, and answered with its receipt. */
    private fun purchase(market: Market, body: JSONObject): JSONObject {
        val marketPurchase = body.optString("market_purchase")
        val json = runCatching { JSONObject(marketPurchase) }.getOrNull() ?: return result(4030, "no market purchase")
        val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(marketPurchase.toByteArray()))
        if (market.type != "google" || body.optString("market_signature") != signature) return result(4031, "market signature mismatch")
        if (json.optString("productId") != body.optString("market_pid")) return result(4032, "purchase of another product")
        val token = json.optString("purchaseToken")
        val record = synchronized(purchases) {
            purchases.firstOrNull { it.token == token } ?: Record(player(body), body.optString("market_pid"), token,
                JSONObject().put("receipt_no", purchases.size + 1).put("market_pid", body.optString("market_pid"))
                    .put("order_id", json.optString("orderId")).put("player", player(body)).toString()).also { purchases += it }
        }
        return result(0, "success").put("hiveiap_receipt", record.receipt)
    }

    private fun hex(data: ByteArray) = data.joinToString("") { "%02x".format(it) }
}
