/*
 * Each DataStore call goes through send, which builds one request on the chosen endpoint. The
 * account's player id, did and token go into the JSON body first, then the call's own keys are
 * added. The request runs through Protocol, and the reply becomes a ResultAPI plus a data object.
 * The public methods only pick the endpoint and body, then reshape that data object for their
 * listener, which is posted to the main looper.
 */
package com.galvivo.datastore

import android.os.Handler
import android.os.Looper
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The SDK's own DataStore module: each call sends one protocol/datastore request for the signed-in
 * account (HiveLifecycle.account) and answers its listener on the main thread.
 */
class HiveModuleDataStore : HiveDataStore {
    /**
     * Points the generic datastore request at the endpoint given here and keeps the parsed reply
     * for send's callback.
     */
    private class DataStoreRequest(private val url: String) : com.galvivo.protocol.datastore.DataStore() {
        /**
         * Assigned only in toResponse; reading it before the reply is parsed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var response: DataStoreResponse

        override fun toCoreRequest(): Request {
            // The URL is set before the superclass builds the request, so the superclass works
            // with the chosen endpoint.
            coreRequest.url = url
            return super.toCoreRequest()
        }

        override fun toResponse(coreResponse: Response) {
            response = DataStoreResponse(coreResponse)
        }
    }

    /** Sends body to url; onData gets the result and the answer's data object (empty on failure). */
    private fun send(url: String, body: JSONObject, onData: (ResultAPI, JSONObject) -> Unit) {
        // The public key is set before the body is filled, on every request send makes.
        val request = DataStoreRequest(url).also { it.publicKey = PUBLIC_KEY }
        val account = HiveLifecycle.account
        request.jsonBody.put(HiveKeys.KEY_player_id, account.accountId)
        request.jsonBody.put(HiveKeys.KEY_did, account.did)
        // The access token is sent when there is one; otherwise uidSession goes under the same
        // token key.
        request.jsonBody.put(HiveKeys.KEY_token, account.accessToken ?: account.uidSession)
        // The call's keys are copied after the account keys, so a body key with the same name
        // replaces an account value.
        body.keys().forEach { request.jsonBody.put(it, body.get(it)) }
        Protocol(request).request {
            val response = it.response
            val result = when {
                // A transport failure is checked first, so it reports -98 whatever msgCode says;
                // only a delivered reply with msgCode other than 0 becomes -8.
                !response.result.isSuccess -> ResultAPI(-98, ResultAPI.Code.CommonUnknown, "DataStore network error: ${response.result}")
                response.msgCode != 0 -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, "DataStore server error(${response.msgCode}): ${response.msg}")
                else -> ResultAPI()
            }
            // A reply without data gives an empty object, so the reshaping in each listener lambda
            // finds no keys instead of null.
            val data = response.data ?: JSONObject()
            // Posting to the main looper moves the listener onto the main thread whichever thread
            // Protocol answers on.
            Handler(Looper.getMainLooper()).post { onData(result, data) }
        }
    }

    private fun JSONObject.toStringMap(): Map<String, String> = keys().asSequence().associateWith { optString(it) }

    override fun get(key: String?, listener: DataStore.DataStoreGetListener) {
        // The listener gets a value only on success and when the answer holds a non-null entry
        // under key; a null key gives null.
        send(UrlManager.DataStore.get, JSONObject().put(KEY, key)) { result, data ->
            listener.onDataStoreGet(result, if (result.isSuccess() && key != null && !data.isNull(key)) data.optString(key) else null)
        }
    }

    override fun getMyData(listener: DataStore.DataStoreMyDataListener) {
        send(UrlManager.DataStore.getUserKey, JSONObject()) { result, data ->
            listener.onDataStoreMyData(result, data.toStringMap())
        }
    }

    override fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener) {
        // Entries whose player id does not parse as a Long are dropped, e.g. {"123":"a","x":"b"}
        // reaches the listener as {123 to "a"}.
        send(UrlManager.DataStore.getDataKey, JSONObject().put(KEY, key)) { result, data ->
            val usersData = data.toStringMap().mapNotNull { (playerId, value) -> playerId.toLongOrNull()?.let { it to value } }.toMap()
            listener.onDataStoreUsersData(result, key, usersData)
        }
    }

    /**
     * A null key or value becomes an empty string, and the single pair goes through the map
     * overload.
     */
    override fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener) {
        set(mapOf((key ?: "") to (value ?: "")), listener)
    }

    override fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener) {
        // The whole map goes under DATA as one nested object; the reply's data is ignored and only
        // the result reaches the listener.
        send(UrlManager.DataStore.insert, JSONObject().put(DATA, JSONObject(data))) { result, _ ->
            listener.onDataStoreSet(result)
        }
    }

    private companion object {
        const val KEY = "key"
        const val DATA = "data"

        /** The DataStore server's RSA key the Signing header is encrypted with. */
        const val PUBLIC_KEY =
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAz72yN1uhzbXwuricNzM3pxZU0Nyubw8oa/xLZsU7Z8anZ2C9L5R0iF0PiIVp5FddJS2k/TLgyAhN8bdWmR/X0FFnoxUm53Dp4eFcehdm6Kt+XVVnjxZqZRvH7XueaORD3A4Ngmy/inEsauMKHUgYftnZsJa1wkKKL871VvzysNdPUWkgGkBpv437kNkm4vMlQrMcLOfi24eMd80EU86wiCvjYdUTfq4zoxCI82mvRL/9lWk3rhXfEX/Q3gWgWWiMLJHl+gU5gSU8/qqLwZeOJHZFpzVmFiOHSsFgL8E31TLA1swHr4p8qkdaXtQbPNJTTUiwIciRff7FH6mf6oBxm1xvzw+Am3eNhqSHLPyfp3WnY3rvXs/J/aLmkCq1MHHL7dw37RGc3EchrIFddtJc9BOScG3WCIjBJYPJ5Sjv02VXS9wSXLnVlm1gxKVw/mLgGbn+pe2DpGDmqky5FDm66w/4GCDuKe4z2UmE2QByz07lmwZfEJHu2pjSnQ8RUaT1MjZ3BKa1Cke6Z5swXzJ4efj1xHvFH0dVBUwK2JzyLrehmTruiLNRbmJgRPfca3eheabErRzMrLOrW34wdmh8rW54FW9VIUiAU7sNNPut/HyFmJX/R+BoceDdL2WeJEQ4xz808L6Z0saK8kcYQxZGbR7xvJCFLlXlZ97z5Q1BcLMCAwEAAQ=="
    }
}
