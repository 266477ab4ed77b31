/*
 * Holds the SDK's shared lifecycle state in one singleton: the current account, the initialize and
 * setup flags, the config providers and network availability. It passes each lifecycle event on to
 * every registered listener. When the object first loads, it reads the current network type and
 * registers a default-network callback, and that callback keeps `networkAvailable` current and
 * forwards changes. The initialize and setup hooks set `did` and `vidType`, and setup also clears
 * `isStandAlone`, which changes the `vidType` that a later initialize writes. Sign-in saves a
 * serialized account under one Property key, sign-out removes it, and `getRecentHiveAccount` reads
 * it back.
 */
package com.galvivo.standalone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Platform
import com.galvivo.core.asBytes
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * 準独立形SDKのライフサイクルを管理します。
 *
 * 初期化・セットアップ・サインイン・サインアウト・リセット・ネットワーク状態の変化などの
 * ライフサイクルイベントを、登録されたリスナに通知するときに使います。
 */
object HiveLifecycle {

    /**
     * ライフサイクルイベントを受け取るリスナー。
     *
     * 必要なイベントだけオーバライドして使います。
     */
    interface HiveLifecycleListener {
        /**
         * 初期化完了時に通知されます。
         */
        fun onInitializeFinished() {}

        /**
         * セットアップ完了時に通知されます。
         */
        fun onSetupFinished() {}

        /**
         * ネットワークステータス変更時に通知されます。
         * - デフォルトネットワークが利用可能になった場合は `true` になります。
         * - デフォルトネットワークが失われた場合は `false` になります。
         */
        fun onNetworkAvailable(isAvailable: Boolean) {}

        /**
         * 処理対象のURIがあれば、それを通知されます。
         */
        fun onProcessUri(uri: String) {}

        /**
         * サインインが完了した時に通知されます。
         */
        fun onSignIn(hiveAccount: HiveAccount) {}

        /**
         * サインアウト完了時に通知されます。
         * - VIDやUID、認証情報はクリアされます。
         */
        fun onSignOut() {}

        /**
         * アカウント情報のリセット時に通知されます。
         */
        fun onReset() {}
    }

    /**
     * ログイン認証状態を保持する。
     */
    open class HiveAccount : DataModel(), Serializable {

        /**
         * `namespace` is built once per class load by hashing a fixed UUID's bytes plus "HiveSDK"
         * into a name-based UUID and keeping its 16 bytes. This keeps `accountUuid` stable for the
         * same `accountId` from one run to the next.
         */
        companion object {
            // アカウントUUID生成時に利用するネームスペースバイト列
            private val namespace = UUID.nameUUIDFromBytes(
                UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8").asBytes()
                    .plus("HiveSDK".toByteArray())
            ).asBytes()

            // シリアライズ用バージョン
            private const val serialVersionUID: Long = 35228372852124L
        }

        /**
         * `accountId` prefers this value over `uid`.
         */
        open var vid: String? = null

        /**
         * 現在利用しているVIDのバージョン値。
         */
        open var vidType: String? = null

        open var uid: String? = null

        /**
         * Sign-out leaves this field alone, but `reset()` clears it.
         */
        open var did: String? = null

        /**
         * Sign-out clears this field together with `vid`, `uid` and `uidSession`.
         */
        open var accessToken: String? = null

        open var uidSession: String? = null

        /**
         * `vid` がnullでなければ `vid` を、nullだったら `uid` を返す。
         */
        val accountId: String?
            get() = vid ?: uid

        /**
         * `accountId` をネームスペースと連結し、名前ベースのUUID文字列として返す。
         */
        val accountUuid: String?
            get() = accountId?.let {
                // The same `accountId` always gives the same UUID string, and a null `accountId`
                // gives null instead of a UUID.
                UUID.nameUUIDFromBytes(namespace.plus(it.toByteArray())).toString()
            }

        /**
         * アカウントデータをリセットする。
         */
        internal fun reset() {
            // Unlike `onSignOut()`, this clears `did` and `vidType` as well, so all six fields
            // become null.
            vid = null
            uid = null
            did = null
            vidType = null
            accessToken = null
            uidSession = null
        }
    }

    // ------------------------------------------------------------------------------------------ //

    // MARK:- Property

    // 直近にサインインしたアカウントを保存するPropertyのキー
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    /**
     * ライフサイクルリスナーを保持する。
     */
    private val hiveLifecycleList: ConcurrentLinkedQueue<HiveLifecycleListener>

    /**
     * 初期化・セットアップ時に渡される設定を保持する。なければnull。
     */
    var hiveConfigProviders: JSONObject? = null

    /**
     * セットアップ済みの場合は `true` になる。
     */
    var isSetup = false

    /**
     * SDK v1として初期化が完了した場合は `true` になる。
     */
    var isInitializeSdkV1 = false

    /**
     * SDK v4として初期化が完了した場合は `true` になる。
     */
    var isInitializeSdkV4 = false

    /**
     * 単独利用されている場合は `true` になる。
     *
     * セットアップが完了すると `false` になる。
     */
    var isStandAlone = true

    /**
     * 現在のアカウント状態を保持する。
     *
     * 設定時は渡された値をコピーした新しいインスタンスを保持する。
     */
    var account = HiveAccount().also {
        // Starts as "v0", the value `onInitializeFinished` also writes while `isStandAlone` is
        // still true.
        it.vidType = "v0"
    }
        set(value) {

            // 渡された値にVIDバージョンが無い場合は現在の値を引き継ぐ
            val vidType = field.vidType

            // The setter stores a fresh copy, so later changes to the caller's object do not reach
            // `account`. The getter, however, returns the stored instance itself, which is why
            // `account.did = ...` elsewhere changes state directly.
            val copy = HiveAccount()
            copy.vid = value.vid
            copy.uid = value.uid
            value.did?.let { copy.did = it }

            // A null incoming `vidType` keeps the previous one. For example, if the current value
            // is "v4" and the incoming one is null, the result is "v4".
            copy.vidType = value.vidType?:vidType

            copy.accessToken = value.accessToken
            copy.uidSession = value.uidSession

            // Listeners in `onSignIn` receive the caller's object, not this copy.
            field = copy
        }

    /**
     * ネットワークが接続できてるかどうかのフラグを保持します。
     */
    var networkAvailable = false

    /**
     * デフォルトネットワークの変化を受け取り、`networkAvailable` を更新して
     * `onNetworkAvailable()` に渡す。
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LoggerImpl.d(
                "[HiveLifecycle] The default network is now: $network (${Platform.readNetworkType()})"
            )
            // The flag is set before listeners are notified, so a listener that reads
            // `networkAvailable` sees the new value.
            networkAvailable = true
            onNetworkAvailable(true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LoggerImpl.d(
                "[HiveLifecycle] The application no longer has a default network. The last default network was $network (${Platform.readNetworkType()})"
            )
            // Same order as in `onAvailable`: the flag changes first, then the listeners are told.
            networkAvailable = false
            onNetworkAvailable(false)
        }
    }

    // ------------------------------------------------------------------------------------------ //

    // MARK:- Initializer

    init {
        // リスナコレクションのインスタンス化
        hiveLifecycleList = ConcurrentLinkedQueue()

        // NetworkStatusのモードは起動時点のものを取得する
        networkAvailable = "notConnected" != Platform.readNetworkType()

        // NetworkStatusの変化をイベントとして受け取れるように登録する
        registerNetworkCallback()
    }

    // ------------------------------------------------------------------------------------------ //

    // MARK:- Behavior

    /**
     * 初期化完了時に呼ばれる。
     */
    fun onInitializeFinished(
        hiveConfigProviders: JSONObject?,
        did: String?,
        isSdkV1: Boolean = false,
    ) {
        // isSdkV1 == false ... sdk.v4
        if (isSdkV1) isInitializeSdkV1 = true else isInitializeSdkV4 = true

        // A null value replaces any earlier providers.
        this.hiveConfigProviders = hiveConfigProviders

        // This writes through the getter onto the stored instance and does not pass through the
        // setter.
        account.did = did
        // Gives "v0" before `onSetupFinished` has run and "v1" after it, because setup sets
        // `isStandAlone` to false.
        account.vidType = if (isStandAlone) "v0" else "v1"
        // Runs on every initialize call, once for v1 and once for v4 if both happen.
        AnalyticsProviderAdapter.initializeProviders(did, Configuration.analyticsId)

        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onInitializeFinished() }
    }

    /**
     * セットアップが完了したときに呼ばれる。
     */
    fun onSetupFinished(
        hiveConfigProviders: JSONObject,
        cachedAccount: HiveAccount?,
        did: String?,
    ) {
        // From here on, `onInitializeFinished` writes "v1" instead of "v0".
        isStandAlone = false

        isSetup = true

        this.hiveConfigProviders = hiveConfigProviders

        account.did = did
        // Overrides any "v0" or "v1" set by initialize.
        account.vidType = "v4"

        // キャッシュされたアカウントがあればPropertyに保存しておく
        cachedAccount?.let {
            // Uses the same key as `onSignIn`, so `getRecentHiveAccount()` returns this account. A
            // null `cachedAccount` leaves any stored value as it was.
            Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(it))
            // `setValue` alone is not followed by a write here, so this call is needed to persist
            // the value.
            Property.INSTANCE.writeProperties()
        }

        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onSetupFinished() }
    }

    /**
     * ネットワークステータスの変化をリスナに伝搬します。
     */
    fun onNetworkAvailable(isAvailable: Boolean) {
        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onNetworkAvailable(isAvailable) }
    }

    /**
     * 処理対象のURIをリスナに通知します。
     */
    fun onProcessUri(uri: String) {
        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onProcessUri(uri) }
    }

    /**
     * アカウント情報 [HiveAccount] をリセットします。
     */
    fun onReset() {
        // Afterwards `vidType` is null, so a later `account` assignment with a null `vidType`
        // keeps it null until initialize or setup runs again.
        account.reset()

        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onReset() }
    }

    /**
     * サインイン完了時に呼ばれ、アカウントを更新してPropertyに保存します。
     */
    fun onSignIn(hiveAccount: HiveAccount) {
        // Goes through the setter, so `account` holds a copy and inherits the old `vidType` when
        // `hiveAccount.vidType` is null.
        account = hiveAccount

        // 直近のアカウントとしてPropertyに保存しておく
        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()
        // Passes `vid` if it is non-null, otherwise `uid`, which may itself be null.
        AnalyticsProviderAdapter.setCustomUserId(hiveAccount.accountId)

        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onSignIn(hiveAccount) }
    }

    /**
     * サインアウト時に呼ばれます。
     *
     * - VIDやUID、認証情報がクリアされますが、DIDやVIDバージョンは残ります。
     */
    fun onSignOut() {
        // `did` and `vidType` stay in place, so device identity and version survive sign-out.
        account.vid = null
        account.uid = null
        account.accessToken = null
        account.uidSession = null

        // 保存済みのアカウントも削除
        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        // The saved account is removed before listeners run, so a listener calling
        // `getRecentHiveAccount()` gets null.
        Property.INSTANCE.writeProperties()

        // リスナ群への伝搬
        hiveLifecycleList.forEach { it.onSignOut() }
    }

    // ------------------------------------------------------------------------------------------ //

    // MARK:- Utilities VIDなどの判定ユーティリティ

    /**
     * VIDかUIDのどちらかが入っていればサインイン状態と見做す。
     */
    fun isSignIn(): Boolean {
        return account.let {

            // - EmptyStringの場合もNULLとして扱う
            var isFailure = false
            // Blank strings count as missing. For example, `vid` = "" and `uid` = "42" gives true,
            // while `vid` = " " and `uid` = null gives false.
            if (it.vid.isNullOrBlank() && it.uid.isNullOrBlank()) isFailure = true

            // どっちか入ってればアカウントステータスは存在する
            !isFailure
        }
    }

    /**
     * VIDとUIDのどちらも入っていなければサインアウト状態と見做す。
     */
    fun isSignOut(): Boolean {
        return account.let {

            // - EmptyStringの場合もNULLとして扱う
            var isFailure = false
            // Uses the same test as `isSignIn()`, so the two always return opposite values.
            if (it.vid.isNullOrBlank() && it.uid.isNullOrBlank()) isFailure = true

            // どっちもまとめてNULLならサインアウト状態と見做す
            isFailure
        }
    }

    /**
     * セットアップ状態を取得する。
     *
     * セットアップ完了か、v1・v4いずれかの初期化完了で `true` になる。
     */
    fun isSdkSetup(): Boolean {
        // Any one of the three flags is enough. For example, a v1 initialize alone, without setup,
        // returns true.
        return isInitializeSdkV1 || isInitializeSdkV4 || isSetup
    }

    /**
     * Propertyに保存されている直近のアカウントを返す。
     *
     * 保存されていない場合や復元に失敗した場合はnullを返す。
     */
    fun getRecentHiveAccount(): HiveAccount? {
        // Any exception while reading or deserializing becomes null, and `as?` turns a stored
        // object of another type into null.
        return runCatching {
            val accountDataByte = Property.INSTANCE.getValue(hlcKey_recentHiveAccount)
            accountDataByte?.let {
                Android.deserialize(it) as? HiveAccount
            }
        }.getOrNull()
    }

    /**
     * リスナを登録する。
     */
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        // Duplicates are allowed, and a listener added twice receives each event twice.
        hiveLifecycleList.add(listener)
    }

    /**
     * リスナを解除する。
     */
    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        // Removes only one occurrence of a listener that was added more than once.
        hiveLifecycleList.remove(listener)
    }

    // ------------------------------------------------------------------------------------------ //

    /**
     * デフォルトネットワークの変化を受け取るコールバックを登録する。
     *
     * 失敗した場合は警告ログを出力する。
     */
    @Suppress("SameParameterValue")
    private fun registerNetworkCallback(
        context: Context = HiveCoreInitializer.initContext,
        callback: ConnectivityManager.NetworkCallback = networkCallback
    ) {
        // Every failure, including the permission check and a missing service, is caught and
        // logged, so loading the object does not fail here.
        runCatching {

            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_NETWORK_STATE
                )
            ) throw Exception("ACCESS_NETWORK_STATE Permission denied.")

            // システムサービスからネットワークステータスを調べるマネージャを取得
            val connectivityManager =
                ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                    ?: throw Exception("getSystemService(ConnectivityManager) failed.")

            // Once registered, `networkCallback` updates `networkAvailable` after the first value
            // read during object loading.
            connectivityManager.registerDefaultNetworkCallback(callback)
        }.onFailure {
            LoggerImpl.w("[HiveLifecycle] registerNetworkCallback failed. $it")
        }
    }

    /**
     * 登録したネットワークコールバックを解除する。
     *
     * 失敗した場合は警告ログを出力する。
     */
    internal fun unregisterNetworkCallback(
        context: Context = HiveCoreInitializer.initContext,
        callback: ConnectivityManager.NetworkCallback = networkCallback
    ) {
        runCatching {

            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_NETWORK_STATE
                )
            ) throw Exception("ACCESS_NETWORK_STATE Permission denied.")

            // システムサービスからネットワークステータスを調べるマネージャを取得
            val connectivityManager =
                ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                    ?: throw Exception("getSystemService(ConnectivityManager) failed.")

            // An exception from unregistering, for example for a callback that was never
            // registered, ends up in the `onFailure` log below.
            connectivityManager.unregisterNetworkCallback(callback)
        }.onFailure {
            LoggerImpl.w("[HiveLifecycle] unregisterNetworkCallback failed. $it")
        }
    }

    // ------------------------------------------------------------------------------------------ //
}
