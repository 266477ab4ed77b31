package com.galvivo.datastore

import com.galvivo.DataStore
import com.galvivo.GameActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.await
import com.galvivo.auth.guest
import com.galvivo.auth.pending
import com.galvivo.auth.resetAuth
import com.galvivo.standIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private lateinit var server: StandInServer
    private lateinit var game: ActivityController<GameActivity>

    @Before fun start() {
        server = standIn()
        resetAuth()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    @After fun stop() {
        game.pause().stop().destroy()
        server.stop()
    }

    /**
     * Wraps a done callback in a DataStoreSetListener so that a set call can be awaited inside
     * pending.
     */
    private val setListener = { done: (ResultAPI) -> Unit -> object : DataStore.DataStoreSetListener { override fun onDataStoreSet(result: ResultAPI) = done(result) } }

    /**
     * Awaits the read of one key and returns the result with the value, which is null for a key
     * that was never set.
     */
    private fun get(key: String) = pending<Pair<ResultAPI, String?>> { done ->
        DataStore.get(key, object : DataStore.DataStoreGetListener { override fun onDataStoreGet(result: ResultAPI, data: String?) = done(result to data) })
    }.await()

    @Test fun theSignedInPlayersDataIsStoredAndReadBack() {
        val vid = guest().vid!!
        assertTrue(pending<ResultAPI> { DataStore.set("level", "3", setListener(it)) }.await().isSuccess())
        assertTrue(pending<ResultAPI> { DataStore.set(mapOf("coins" to "10", "name" to "kim"), setListener(it)) }.await().isSuccess())
        assertEquals(mapOf("level" to "3", "coins" to "10", "name" to "kim"), server.authV1.data[vid])
        assertEquals("3", get("level").second)
        assertNull(get("missing").second)
        val mine = pending<Map<String, String>> { done ->
            DataStore.getMyData(object : DataStore.DataStoreMyDataListener { override fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>) = done(myData) })
        }.await()
        assertEquals(mapOf("level" to "3", "coins" to "10", "name" to "kim"), mine)
        // A second player's data goes straight into the server so that getUsersData has two
        // players to return.
        server.authV1.data["9001"] = mutableMapOf("level" to "5")
        val users = pending<Pair<String?, Map<Long, String>>> { done ->
            DataStore.getUsersData("level", object : DataStore.DataStoreUsersDataListener {
                override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>) = done(key to usersData)
            })
        }.await()
        // Players are keyed by id as a Long here, so the guest's vid string is converted before
        // the comparison.
        assertEquals("level" to mapOf(vid.toLong() to "3", 9001L to "5"), users)
    }

    @Test fun aRejectedRequestAnswersTheServerError() {
        guest()
        server.authV1.sessions.clear()
        val (result, data) = get("level")
        assertEquals(-8, result.errorCode)
        assertNull(data)
    }
}
