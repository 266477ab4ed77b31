/*
 * Stand-in for the promotion (PromotionV2) server, plain JSON: its campaigns (the webview entries
 * init answers), banners, news menus, badges, invitations and the counts of what the players
 * opened and clicked (which their log answers give back), the custom review and the exit message.
 * It also serves the small PNG its banners show.
 */
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class PromotionStandIn(server: StandInServer) {
    private val base = "http://127.0.0.1:${server.port}"
    /** The image every banner shows, served by this server. */
    val imageUrl = "$base/promotion/banner.png"

    /** Webview entries; init answers those of the asked type_webview that the player has not hidden. */
    val campaigns = CopyOnWriteArrayList(listOf(
        JSONObject().put("pid", 101).put("type_webview", "notice").put("style", "fullscreen").put("content_key", "notice_101")
            .put("url", "$base/promotion/page/101").put("type_camp", "notice").put("badge", JSONObject().put("type_badge", "new").put("startdate", 0).put("expire_second", 86400)),
        JSONObject().put("pid", 201).put("type_webview", "banner").put("style", "banner").put("content_key", "banner_201")
            .put("url", "$base/promotion/page/201").put("type_camp", "cross").put("banner_detail", JSONObject().put("image", imageUrl)
                .put("interwork_url", "").put("link", "$base/promotion/page/201").put("type_link", "webview")
                .put("event_period", JSONObject().put("visiable", "y").put("message", "Ends in").put("time", "2d 5h")))))
    /** Banners of the banner API and of the news banner list, found by type_camp and type_banner. */
    val banners = CopyOnWriteArrayList(listOf(
        JSONObject().put("pid", 301).put("image", imageUrl).put("link", "$base/promotion/page/301").put("type_link", "webview")
            .put("view_type", "frame").put("type_camp", "notice").put("type_banner", "great"),
        JSONObject().put("pid", 302).put("image", imageUrl).put("link", "interwork://event?id=302").put("type_link", "interwork")
            .put("view_type", "fullscreen").put("type_camp", "notice").put("type_banner", "great")))
    /** The news dashboard's menus. */
    val menus = CopyOnWriteArrayList(listOf(
        JSONObject().put("id", 1).put("order", 1).put("title", "News").put("promotion_type", "notice").put("banner_type", "great")
            .put("contents", JSONObject().put("area", "banner").put("link", "").put("accept", ""))))
    var safeArea = 0
    /** The custom review the review API answers, none when null; its review button opens the asking app's store. */
    var review: JSONObject? = JSONObject().put("title", "Enjoying the game?").put("message", "Tell us in a review.")
        .put("port_image", imageUrl).put("land_image", imageUrl).put("image_alignment", "left")
        .put("review_button_msg", "Review").put("custom_button_msg", "Our page")
        .put("custom_button_url", "$base/promotion/page/review")
    /** The exit popup's message, which the more-games API answers. */
    var exitMessage = "More games are waiting for you. Quit now?"
    /** Who brought whom in: receiver vid to the invite_user_info it joined with. */
    val invitedBy = ConcurrentHashMap<String, String>()
    /** The devices whose install (cpi) was reported, with their vid_type. */
    val installs = ConcurrentHashMap<String, String>()
    /** How often each path was called, by path and, where sent, ":" and its pid, button or api_name. */
    val counts = ConcurrentHashMap<String, Int>()

    init {
        server.file("/promotion/banner.png", "image/png") { png() }
        route(server, "/api/init") { body, promotion ->
            val hidden = promotion.optJSONArray("dont_show_again_click_pid") ?: JSONArray()
            val forced = promotion.optString("forced") == "on"
            val contentKey = if (promotion.isNull("content_key")) "" else promotion.optString("content_key")
            val entries = campaigns.filter { entry ->
                entry.optString("type_webview") == promotion.optString("type_webview") &&
                    (contentKey.isEmpty() || entry.optString("content_key") == contentKey) &&
                    (forced || (0 until hidden.length()).none { hidden.optString(it) == entry.optString("pid") })
            }
            result(0, "success").put("safe_area", safeArea).put("webview", JSONArray(entries))
        }
        for (path in listOf("/api/banner", "/api/banner/list")) route(server, path) { _, promotion ->
            result(0, "success").put("banner", JSONArray(banners.filter {
                it.optString("type_camp") == promotion.optString("type_camp") && it.optString("type_banner") == promotion.optString("type_banner")
            }))
        }
        route(server, "/api/dashboard/nav") { _, _ -> result(0, "success").put("menu", JSONArray(menus)) }
        route(server, "/api/getbadge") { _, promotion ->
            val clicked = promotion.optJSONArray("click_info") ?: JSONArray()
            val keys = (0 until clicked.length()).mapNotNull { clicked.optJSONObject(it) }.flatMap { listOf(it.optString("content_key"), it.optString("dashboard_nav_id")) }
            result(0, "success").put("badge", JSONArray(campaigns.filter { it.has("badge") && it.optString("content_key") !in keys }.map {
                JSONObject().put("content_key", it.optString("content_key")).put("type_webview", it.optString("type_webview")).put("badge", it.getJSONObject("badge"))
            }))
        }
        route(server, "/ua/user") { body, promotion ->
            val vid = body.optJSONObject("user")?.optString("vid").orEmpty()
            promotion.optString("invite_user_info").takeIf { it.isNotEmpty() }?.let { invitedBy[vid] = it }
            result(0, "success").put("invitation", JSONObject().put("invite_message", "Play ${body.getJSONObject("game").optString("appid")} with me!")
                .put("invite_link", "$base/invite?from=$vid"))
        }
        route(server, "/ua/getSenderVid") { body, _ ->
            invitedBy[body.optString("receiver_vid")]?.let { result(0, "success").put("sender", JSONObject().put("vid", it)) }
                ?: result(4100, "no invitation for this player")
        }
        route(server, "/api/cpi") { body, _ ->
            if (body.optString("did").isEmpty()) result(4000, "did missing") else result(0, "success").also { installs[body.optString("did")] = body.optString("vid_type") }
        }
        for (path in listOf("/api/moregames", "/api/moregames/click", "/api/review", "/api/review/click", "/video/close", "/video/end",
            "/news/log_open/banner_image", "/news/log_click/banner_image", "/api/invoice/increase_count")) route(server, path) { body, promotion ->
            val key = listOf(promotion.opt("pid"), promotion.opt("type_button"), body.opt("api_name")).firstOrNull { it != null && it != JSONObject.NULL }
            val count = counts.merge(if (key == null) path else "$path:$key", 1, Int::plus)
            when (path) {
                // the store page of the app that asks goes with the review
                "/api/review" -> result(0, "success").put("review", review?.let {
                    val appid = body.getJSONObject("game").optString("appid")
                    JSONObject(it.toString()).put("review_button_url", "market://details?id=$appid")
                })
                "/api/moregames" -> result(0, "success").put("message", exitMessage)
                else -> result(0, "success").put("count", count)
            }
        }
    }

    /** A PromotionV2 route: every request names its app, in game.appid or, in the flat ones, appid. */
    private fun route(server: StandInServer, path: String, answer: (JSONObject, JSONObject) -> JSONObject) =
        server.route(path, StandInServer.Codec.PLAIN) { call ->
            val appid = call.body.optJSONObject("game")?.optString("appid") ?: call.body.optString("appid")
            if (appid.isEmpty()) result(4000, "appid missing") else answer(call.body, call.body.optJSONObject("promotion") ?: JSONObject())
        }

    private fun png(): ByteArray {
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xFF9030); fillRect(0, 0, 64, 32) }.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
