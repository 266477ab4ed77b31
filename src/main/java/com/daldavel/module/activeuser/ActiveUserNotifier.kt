package com.daldavel.module.activeuser

/** Told when the SDK's initialization (device id, agreement) has finished; 0 is success. */
interface ActiveUserNotifier {
    fun onActiveUserResult(errCode: Int)
}
