package com.galvivo

/** Push notifications: the types the push calls take. */
object Push {
    val TAG = Push::class.java.simpleName

    /**
     * A notification shown by the device itself, after seconds from its registration. noticeID
     * identifies it: registering the same id again replaces it.
     */
    class LocalPush(
        var noticeID: Int = 0,
        var title: String = "",
        var msg: String = "",
        var after: Long = 0,
        var broadcastAction: String = ""
    )

    /** The player's consent to remote pushes: notices in the day, and at night. */
    class RemotePush(var isAgreeNotice: Boolean = false, var isAgreeNight: Boolean = false)
}
