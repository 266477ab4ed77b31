/*
 * Reads, writes and deletes cookies in the WebView's shared android.webkit cookie store, and can
 * make that store serve java.net HTTP connections too. The read methods split the store's
 * "name=value; name=value" string on ';' and '=' and URL-decode the parts. This matches the
 * URL-encoding done by the write methods. Deletion rewrites each chosen cookie with an empty value
 * and a past expiry. Every public write or delete ends with a flush. startSync installs a
 * CookieHandler backed by the same store as the process default.
 */
package com.galvivo.core

import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Arrays

/**
 * 쿠키 저장소 사용
 */
object CookieManager {

    /**
     * Writes pending in-memory cookie changes to persistent storage, so they survive a process
     * restart.
     */
    private fun syncCookie() {
        android.webkit.CookieManager.getInstance().flush()
    }

    // 쿠키 삭제
    fun removeCookie(domain: String, key: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        // Cookie acceptance is set on the process-wide WebView cookie manager before any read or
        // write.
        cookieManager.setAcceptCookie(true)

        // getCookie returns null when the domain has no cookies, and then nothing is deleted or
        // flushed.
        val cookie = cookieManager.getCookie(domain)
        cookie?.run {
            // "a=1; b=2" splits into "a=1" and " b=2". The leading space is removed by the trim
            // below.
            split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                val values = it.split("=".toRegex()).dropLastWhile { v -> v.isEmpty() }.toTypedArray()

                // The trim removes spaces and control characters, and the name match ignores case.
                // So key "SID" matches a stored " sid=x".
                if (values.isNotEmpty() && key.equals(values[0].trim { c -> c <= ' ' }, ignoreCase = true)) {
                    val targetKey = values[0].trim { c -> c <= ' ' }
                    // A past expiry date makes the WebView drop the cookie; the second form matches
                    // the path and domain that setCookie writes.
                    cookieManager.setCookie(domain, "$targetKey=;expires=Sat, 1 Jan 2000 00:00:01 UTC;")
                    cookieManager.setCookie(domain,
                        "$targetKey=;expires=Sat, 1 Jan 2000 00:00:01 UTC; path=/; domain=$domain;")
                }
            }
            syncCookie()
        }
    }

    // 쿠키 삭제
    fun removeCookie(domain: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookie = cookieManager.getCookie(domain)
        cookie?.run {
            split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                val values = it.split("=".toRegex()).dropLastWhile { v -> v.isEmpty() }.toTypedArray()

                // Unlike the keyed overload, every cookie visible for the domain is expired,
                // whatever its name.
                if (values.isNotEmpty()) {
                    val targetKey = values[0].trim { c -> c <= ' ' }
                    cookieManager.setCookie(domain, "$targetKey=;expires=Sat, 1 Jan 2000 00:00:01 UTC;")
                    cookieManager.setCookie(domain,
                        "$targetKey=;expires=Sat, 1 Jan 2000 00:00:01 UTC; path=/; domain=$domain;")
                }
            }
            syncCookie()
        }
    }

    // 쿠키 삽입
    fun setCookie(domain: String, mapCookie: Map<String, String>) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // A failure on one entry is logged and skipped, and the remaining entries are still
        // written.
        mapCookie.forEach { entry ->
            val key = entry.key
            val value = entry.value ?: ""

            try {
                // Form URL-encoding keeps ';' and '=' out of the stored value. For example, "a
                // b;c" is stored as "a+b%3Bc", and getCookie decodes it back.
                val encodeValue = URLEncoder.encode(value, "UTF-8")
                cookieManager.setCookie(domain,
                    String.format("%s=%s; path=/; domain=%s;", key, encodeValue, domain))
            } catch (e : Exception) {
                Logger.coreLog("[CookieManager] setCookie() e: " + e.message, Logger.LogType.Warning)
            }
        }
        // Flushes once after all entries, rather than once per cookie.
        syncCookie()
    }

    // 쿠키 삽입
    fun setCookie(domain: String, key: String, value: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        try {
            // Same encoding as the map overload, so getCookie decodes values set either way.
            val encodeValue = URLEncoder.encode(value, "UTF-8")
            cookieManager.setCookie(
                domain, String.format("%s=%s; path=/; domain=%s",
                    key, encodeValue, domain))

        } catch (e : Exception) {
            Logger.coreLog("[CookieManager] setCookie() e: " + e.message, Logger.LogType.Warning)
        }
        syncCookie()
    }

    // 쿠키 가져오기
    fun getCookie(domain: String): Map<String, String> {
        var mapCookie = mutableMapOf<String, String>()

        val cookieManager = android.webkit.CookieManager.getInstance()
        // If the domain has no cookies, an empty map is returned.
        val cookie = cookieManager.getCookie(domain) ?: return mapCookie

        cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
            val values = it.split("=".toRegex()).dropLastWhile { v -> v.isEmpty() }.toTypedArray()

            // The size check skips cookies with an empty value. Dropping trailing empties turns
            // "a=" into ["a"], which has no second part.
            if (values.isNotEmpty() && values.size > 1) {
                try {
                    val originKey = URLDecoder.decode(values[0], "UTF-8")
                    val value = URLDecoder.decode(values[1], "UTF-8")
                    // Only one leading space is removed from the key, which is the separator left
                    // by "; ". If the same name appears more than once, the later value overwrites
                    // the earlier one in the map.
                    mapCookie[if (originKey.startsWith(" ")) originKey.substring(1) else originKey] = value
                } catch (e: Exception) {
                    Logger.coreLog("[CookieManager] getCookie() e: " + e.message, Logger.LogType.Warning)
                }
            }
        }
        return mapCookie
    }

    // 쿠키 가져오기
    fun getCookie(domain: String, key: String): List<String> {
        // A list is returned because the store can hold several cookies with one name, for example
        // set under different paths. Each match is added in the order the store lists them.
        var result = mutableListOf<String>()

        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookie = cookieManager.getCookie(domain)

        cookie?.run {
            split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                val values = it.split("=".toRegex()).dropLastWhile { v -> v.isEmpty() }.toTypedArray()
                if (values.isNotEmpty() && values.size > 1) {
                    val targetKey = values[0].trim { c -> c <= ' ' }

                    // Key matching ignores case, as in removeCookie. Unlike the map overload, the
                    // key here is trimmed but not URL-decoded.
                    if (key.equals(targetKey, ignoreCase = true)) {
                        try {
                            val value = URLDecoder.decode(values[1], "UTF-8")
                            result.add(value)
                        } catch (e: Exception) {
                            Logger.coreLog("[CookieManager] getCookie() e: " + e.message, Logger.LogType.Warning)
                        }
                    }
                }
            }
        }

        return result
    }

    // httpclient 쿠키 사용
    private val HttpClientCookieHandler = object : CookieHandler() {
        // Bridges java.net's CookieHandler to the WebView store, so HTTP responses and WebView
        // pages share one cookie jar.
        val webViewCookieManager = android.webkit.CookieManager.getInstance()

        override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
            return mutableMapOf<String, List<String>>().apply {
                // All cookies for the full request URI go out as a single Cookie header. When the
                // store has none, the header is an empty string.
                put("Cookie", Arrays.asList(webViewCookieManager.getCookie(uri?.toString()) ?: ""))
            }
        }

        override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
            responseHeaders?.forEach {
                // Header names are compared case-insensitively. Each raw Set-Cookie string is
                // saved as is, and no flush follows.
                if (it.key.equals("Set-Cookie", true)
                    || it.key.equals("Set-Cookie2", true)) {
                    it.value?.forEach { cookie ->
                        webViewCookieManager.setCookie(uri.toString(), cookie)
                    }
                }
            }
        }
    }

    /**
     * webkit <-> httpclient 동기화 시작
     */
    fun startSync() {
        // Sets the handler only when a different one, or none, is installed, so repeated calls do
        // not change anything.
        if(CookieHandler.getDefault() == null ||
            CookieHandler.getDefault() != HttpClientCookieHandler) {
            CookieHandler.setDefault(HttpClientCookieHandler)
        }
    }

    /**
     * webkit <-> httpclient 동기화 중지
     */
    @Deprecated("4.16.4") fun stopSync() {}

}
