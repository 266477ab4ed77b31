package com.galvivo

import com.galvivo.base.Property
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.standalone.HiveLifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    private lateinit var server: StandInServer
    private lateinit var game: GameActivity

    @Before fun start() {
        server = standIn()
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "1001"; uid = "u1"; accessToken = "token-1" }
        Property.INSTANCE.setValue("auth.did", "did-v1")
    }

    @After fun stop() {
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        server.stop()
    }

    private fun body(path: String) = server.callsTo(path).last().body

    @Test fun initAnswersTheCampaignsOfItsTypeWithTheBaseBody() {
        server.promotion.safeArea = 2
        val (init, safeArea, list) = answer { done -> PromotionNetwork.init("notice_101", Promotion.PromotionWebviewType.NOTICE, false) { init, area, webviews ->
            done(Triple(init, area, webviews)) } }
        println("DEBUG ${init.response.resultCode} ${init.response.resultMsg} ${server.calls.map { it.path }} ${String(init.coreRequest.body ?: ByteArray(0))} ${init.coreRequest.url}")
        assertTrue(init.response.isSuccess)
        assertEquals(2, safeArea)
        assertEquals(listOf(101), list!!.map { it.pid })
        assertEquals("fullscreen", list[0].style)
        val body = body("/api/init")
        assertEquals("1001", body.getJSONObject("user").getString("vid"))
        assertEquals("did-v1", body.getJSONObject("user").getString("did"))
        assertEquals("com.galvivo.example", body.getJSONObject("game").getString("appid"))
        val promotion = body.getJSONObject("promotion")
        assertEquals("notice", promotion.getString("type_webview"))
        assertEquals("off", promotion.getString("forced"))
        assertEquals(0, promotion.getInt("pid"))
        assertFalse(promotion.has("show_cross_promotion"))
    }
}
