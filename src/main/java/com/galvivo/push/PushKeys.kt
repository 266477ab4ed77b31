/*
 * Holds the string keys for push settings and state; every key starts with "push." so they share
 * one prefix.
 */
package com.galvivo.push

object PushKeys {
    val RECEIVED_PUSH = "push.received_push"
    val REGID_FCM = "push.regid_fcm"
    val REGID_AMAZON = "push.regid_amazon"
    val REGID_FACEBOOK = "push.regid_facebook"
    val IS_AGREE_NOTICE = "push.is_agree_notice"
    val IS_AGREE_NIGHT = "push.is_agree_night"
    val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_push_enabled_on_running"
    val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_push_enabled_on_running"
    /**
     * These two keys are a pair: one names an elapsed-time value and one a current-time value,
     * both for a saved delay.
     */
    val SAVED_DELAY_ELAPSED_TIME = "push.saved_delay_elapsed_time"
    val SAVED_DELAY_CURRENT_TIME = "push.saved_delay_current_time"
    val BADGE_COUNT = "push.badge_count"

    val USE_PUSH = "push.use_push"

    val USE_SOUND = "push.use_sound"

    val USE_VIB = "push.use_vib"

    val FCM_SENDER_ID = "push.fcm_sender_id"
}
