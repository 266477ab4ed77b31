package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/**
 * The social web screens of the SDK: the inquiry, my-inquiry and chatbot pages.
 */
object SocialHive {
    @JvmStatic
    val TAG: String = SocialHive::class.java.simpleName

    /** The page to open; value is the sub path the social web serves it under. */
    enum class HiveDialogType(val value: String) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }

    interface ShowHiveDialogDataListener {
        /** Called once the page closes; data is what the page handed back, or null. */
        fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?)
    }

    /**
     * Opens the page of dialogType. For the chatbot, additionalInfo is the JSON object text the
     * chatbot page gets as its parameter.
     */
    @JvmStatic
    fun showHiveDialog(dialogType: HiveDialogType, additionalInfo: String?, listener: ShowHiveDialogDataListener) {
        LoggerImpl.apiCalledLog(TAG, "dialogType = $dialogType, additionalInfo = $additionalInfo")
        SocialHiveImpl.showHiveDialog(dialogType.value, additionalInfo, listener)
    }
}
