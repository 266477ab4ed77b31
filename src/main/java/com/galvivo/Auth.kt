/*
 * Public authentication entry point: most functions log the call, pass the work to AuthImpl, then
 * log the return, and the nested types carry the data and callbacks AuthImpl reports back. Results
 * arrive through the listener interfaces at the bottom, except for the emergency-mode setters and
 * the two getters, which return directly. showAdultConfirm and showTerms post their work to the
 * main thread, so their return log can be written before the window appears. AuthInitResult,
 * Account and AuthMaintenanceInfo are mutable holders that reach callers through those listeners
 * or the getters.
 */
package com.galvivo

import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap

object Auth {
    /**
     * Tag used in every LoggerImpl call in this object; it evaluates to the simple class name
     * "Auth".
     */
    @JvmStatic
    val TAG = Auth::class.java.simpleName

    /**
     * Passes the listener straight to AuthImpl on the calling thread, between the call and return
     * logs.
     */
    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 인증 초기화.
     *
     * @param listener 초기화 이후 콜백 리스너
     */
    @JvmStatic
    fun initialize(listener: AuthInitializeListener) {
        // Passes null as AuthImpl's second argument; unlike the other entry points, only the
        // return log is written here.
        AuthImpl.initialize(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @param loginType 로그인 타입
     * @param listener 로그인 콜백 리스너
     */
    @JvmStatic
    fun login(loginType: LoginType, listener: AuthLoginListener) {
        // Logs loginType.value, the lowercase key such as "guest", not the enum name.
        LoggerImpl.apiCalledLog(TAG, String.format("authType = %s, listener = %s", loginType.value, listener))
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @param selectedVid 선택된 게임 계정의 vid
     * @param listener    로그인 콜백 리스너
     */
    @JvmStatic
    fun bindLogin(selectedVid: String, listener: AuthLoginListener) {
        // Only the listener is logged; selectedVid goes to AuthImpl without appearing in the log.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그인 선택창을 표시합니다.
     *
     * @param listener 로그인 콜백 리스너
     */
    @JvmStatic
    fun showLoginSelection(
        currentVidData: Map<String, Any>,
        usedVidData: Map<String, Any>,
        listener: AuthLoginListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Both maps are handed over as given; nothing here copies or checks them.
        AuthImpl.showLoginSelection(currentVidData, usedVidData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 성인인증 창을 표시합니다.
     *
     * @param listener 성인인증 콜백 리스너
     */
    @JvmStatic
    fun showAdultConfirm(listener: AuthAdultConfirmListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // runOnMainThread moves the dialog onto the main thread, so the return log below may be
        // written before AuthImpl.showAdultConfirm runs; the outcome comes only through the
        // listener.
        Android.runOnMainThread { AuthImpl.showAdultConfirm(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 통합 약관 창을 표시합니다.
     *
     * @param listener 약관 콜백 리스너
     */
    @JvmStatic
    fun showTerms(listener: AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Same main-thread hand-off as showAdultConfirm; the return log does not mean the terms
        // window has been shown or closed.
        Android.runOnMainThread { AuthImpl.showTerms(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그아웃 처리
     *
     * @param listener 로그아웃 콜백 리스너
     */
    @JvmStatic
    fun logout(listener: AuthLogoutListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Runs on the calling thread, unlike showTerms; completion is reported through the
        // listener.
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setEmergencyMode(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns AuthImpl's Boolean unchanged, after logging it.
        val result = AuthImpl.setEmergencyMode()
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    @JvmStatic
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        LoggerImpl.apiCalledLog(TAG, "uid = $uid")
        // A null uid is passed on and appears as "null" in the log.
        val result = AuthImpl.setEmergencyModeWithUid(uid)
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    @JvmStatic
    fun getLoginType(): LoginType? {
        LoggerImpl.apiCalledLog(TAG, "")
        // A null login type from AuthImpl is logged and returned as is.
        val result = AuthImpl.loginType
        LoggerImpl.apiReturnLog(TAG, "LoginType : $result")
        return result
    }

    @JvmStatic
    fun getAccount(): Account? {
        LoggerImpl.apiCalledLog(TAG, "")
        // Nothing here copies the Account; whatever AuthImpl returns, including null, goes back to
        // the caller.
        val result = AuthImpl.account
        LoggerImpl.apiReturnLog(TAG, "Account : $result")
        return result
    }

    /**
     * Hive 유지보수 상태를 확인합니다.
     *
     * @param isShow   알럿 표시 여부
     * @param listener 유지보수 확인 콜백 리스너
     */
    @JvmStatic
    fun checkMaintenance(isShow: Boolean, listener: AuthMaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // isShow goes to AuthImpl together with the listener; the details come back through the
        // listener as AuthMaintenanceInfo.
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * FaceBook 권한을 재설정합니다.
     *
     */
    @JvmStatic
    fun setFacebookPermission(permission: List<String>) {
        // Forwards the list directly, with no call or return log.
        AuthImpl.setFacebookPermission(permission)
    }

    /**
     * 현재 사용자의 로그인 정보입니다.
     *
     */
    open class Account : HiveLifecycle.HiveAccount {
        /**
         * 사용자의 vid (String)
         *
         */
        override var vid: String? = null

        /**
         * 사용자의 uid (String)
         *
         */
        override var uid: String? = null

        /**
         * device의 did (String)
         *
         */
        override var did: String? = null

        /**
         * accessToken and uidSession default to null like the fields above and are also overrides
         * of HiveLifecycle.HiveAccount.
         */
        override var accessToken: String? = null

        override var uidSession: String? = null

        /**
         * The no-argument form leaves all five fields null for later assignment.
         */
        constructor() : super()

        /**
         * Four-argument form: uidSession stays null.
         */
        constructor(
            vid: String?,
            uid: String?,
            did: String?,
            accessToken: String?
        ) : super() {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
        }

        constructor(
            vid: String?,
            uid: String?,
            did: String?,
            accessToken: String?,
            uidSession: String?
        ) : super() {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
            this.uidSession = uidSession
        }
    }

    /**
     * Each constant carries the integer code that findValue and stringValue work from.
     */
    enum class AuthMaintenanceActionType(private val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        fun getValue(): Int {
            return value
        }

        /**
         * Decimal form of the code: OPEN_URL gives "1" and UNDEFINED gives "-1".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // Maps codes 0 to 3 to their constants; any other code, including -1, yields null, so
            // this lookup never returns UNDEFINED. For example findValue(2) is EXIT and
            // findValue(7) is null.
            @JvmStatic
            fun findValue(value: Int): AuthMaintenanceActionType? {
                when (value) {
                    0 -> return TIMEOVER
                    1 -> return OPEN_URL
                    2 -> return EXIT
                    3 -> return DONE
                    else -> return null
                }
            }
        }
    }

    /**
     * With the no-argument constructor, action is null and url and button are empty strings.
     */
    class AuthMaintenanceExtraButton {
        var action: AuthMaintenanceActionType? = null
        var url: String = ""
        var button: String = ""

        constructor()
        constructor(
            action: AuthMaintenanceActionType,
            url: String,
            button: String
        ) {
            this.action = action
            this.url = url
            this.button = button
        }
    }

    /**
     * 유지보수 정보
     *
     */
    open class AuthMaintenanceInfo : DataModel {
        /**
         * Every field has a default, and each constructor sets only its own subset. type and
         * originResponse are set only by the nine-argument form. exButtons is set by the nine- and
         * seven-argument forms. customerButton and customerLink are set only by the eight-argument
         * form.
         */
        var title: String = ""
        var message: String = ""
        var button: String = ""
        var url: String = ""
        var action: AuthMaintenanceActionType? = null
        var remainingTime: Int = 0
        /**
         * Null, not an empty list, unless a constructor that takes exButtons was used.
         */
        var exButtons: MutableList<AuthMaintenanceExtraButton?>? = null
        var customerButton: String = ""
        var customerLink: String = ""
        /**
         * Declared nullable, yet it starts as an empty string.
         */
        var originResponse: String? = ""
        var type: Int = 0

        constructor() : super()

        constructor(
            type: Int,
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: MutableList<AuthMaintenanceExtraButton?>,
            originResponse: String
        ) : super() {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: MutableList<AuthMaintenanceExtraButton?>
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }
    }

    /**
     * Auth 초기화 결과값
     *
     */
    class AuthInitResult : DataModel {
        /**
         * The defaults describe an unauthorized GUEST login with no did or player data until a
         * constructor or caller sets them.
         */
        var isAuthorized: Boolean = false
        var loginType: LoginType = LoginType.GUEST
        var did: String? = null
        var isPGSLogin: Boolean = false
        var playerName: String? = null
        var playerId: String? = null

        constructor() : super()

        /**
         * Sets only did; every other field keeps its default.
         */
        constructor(did: String?) : super() {
            this.did = did
        }

        constructor(
            isAuthorized: Boolean,
            loginType: LoginType,
            did: String?,
            isPGSLogin: Boolean,
            playerName: String?,
            playerId: String?
        ) : super() {
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.playerName = playerName
            this.playerId = playerId
        }
    }

    /**
     * 로그인 타입
     *
     */
    enum class LoginType(val value: String) {
        /**
         * value is the lowercase key that getLoginType looks up.
         */
        GUEST("guest"), ACCOUNT("account"), SELECT("select"), AUTO("auto");

        companion object {
            /**
             * Reverse index from value to constant, filled once when the companion object is
             * initialized.
             */
            private val map: MutableMap<String, LoginType?> = HashMap<String, LoginType?>()

            /**
             * Puts all four constants into the map; if two shared a value, the later one would
             * replace the earlier entry.
             */
            init {
                for (loginType in entries) {
                    map.put(loginType.value, loginType)
                }
            }

            /**
             * Exact, case-sensitive lookup: "auto" gives AUTO, while "Auto" or an unknown key
             * gives null.
             */
            @JvmStatic
			fun getLoginType(key: String): LoginType? {
                return map.get(key)
            }
        }
    }

    /**
     * Every callback parameter in these interfaces is nullable, so implementations must handle a
     * null result or payload.
     */
    interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm(result: ResultAPI?)
    }

    interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI?, authInitResult: AuthInitResult?)
    }

    /**
     * currentAccount and usedAccount arrive as separate Account values, and either may be null.
     */
    interface AuthLoginListener {
        fun onAuthLogin(
            result: ResultAPI?,
            loginType: LoginType?,
            currentAccount: Account?,
            usedAccount: Account?
        )
    }

    interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI?)
    }

    interface AuthMaintenanceListener {
        fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI?)
    }
}
