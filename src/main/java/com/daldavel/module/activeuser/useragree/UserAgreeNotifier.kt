package com.daldavel.module.activeuser.useragree

/** Told the result of the user agreement step of initialization. */
interface UserAgreeNotifier {
    fun onUserAgreeResult(errCode: Int)
}
