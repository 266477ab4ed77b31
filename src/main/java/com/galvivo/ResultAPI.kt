/*
 * Pairs a numeric failure group with a named cause. Success depends on the group number alone, and
 * the constructor without arguments builds the success value.
 */
package com.galvivo

/**
 * The result handed to the game's listeners: errorCode is the group number (0 success, negative a
 * failure group such as -5 network or -8 invalid response), code names the exact cause and message
 * tells the details.
 */
class ResultAPI(val errorCode: Int, val code: Code, val message: String? = "") {

    /** A success result. */
    constructor() : this(0, Code.Success, "")

    /**
     * Only errorCode is checked: ResultAPI(0, Code.AuthCanceled) still counts as success, and a
     * nonzero errorCode paired with Code.Success does not.
     */
    fun isSuccess(): Boolean = errorCode == 0

    /**
     * message may be null and then prints as "null".
     */
    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"

    /**
     * The entries carry no numbers of their own; the group is passed separately, as Analytics
     * pairs -13 with CommonLibraryMissing. An entry's name and ordinal are its only identity, so
     * reordering the entries changes their ordinals.
     */
    enum class Code {
        Success,
        CommonUnknown,
        CommonLibraryMissing,
        CannotGetAuthServerInfo,
        RefundUser,
        RealNameVerification,
        AuthCanceled,
        AuthFailPref,
        AuthInProgressInitialize,
        AuthInProgressLoginLogout,
        AuthInvalidAccountSession,
        AuthInvalidConfiguration,
        AuthInvalidConfigurationXml,
        AuthInvalidParamLoginType,
        AuthInvalidParamSessionKey,
        AuthInvalidParamVID,
        AuthInvalidSelectedAccountURL,
        AuthInvalidSelectedVID,
        AuthInvalidUser,
        AuthNotInitialized,
        AuthOnRunningV4,
        AuthUserWithdraw,
        AuthAgreementFail_DoExit,
        AuthNetworkErrorCheckMaintenance,
        AuthNetworkErrorProcessLoginType,
        AuthResponseFailCheckMaintenance,
        AuthMaintenanceActionDone,
        AuthMaintenanceActionDefault_DoExit,
        AuthMaintenanceActionExit_DoExit,
        AuthMaintenanceActionOpenURL_DoExit,
        AuthMaintenanceTimeover_DoExit,
        AuthUserInBlacklist,
        AuthUserInBlacklistActionDone,
        AuthUserInBlacklistActionDefault_DoExit,
        AuthUserInBlacklistActionExit_DoExit,
        AuthUserInBlacklistActionOpenURL_DoExit,
        AuthUserInBlacklistTimeover_DoExit,
        AuthV4AlreadyAuthorized,
        AuthV4ConflictPlayer,
        AuthV4InvalidCertification,
        AuthV4InvalidResponseData,
        AuthV4InvalidSession,
        AuthV4NetworkError,
        AuthV4PlayerChange,
        AuthV4ServerResponseError,
        AuthV4ServiceShutdown,
        AuthV4SignOutNotAllowGuestLogout,
        AuthV4UserInBlacklist,
        IAPV4EmptyMarketList,
        IAPV4EmptyProductList,
        IAPV4NetworkError,
        IAPV4NotSupportedMarket,
        IAPV4ResponseError,
        IAPV4ServerResponseError,
        PromotionInvalidResponseData,
        SocialHIVEResponseFailGetPictureFromCamera,
        SocialHIVEResponseFailGetPictureFromChooser,
        SocialHIVEResponseFailGetPictureFromGallery,
        SocialHIVESocialDialogClosed
    }
}
