package com.galvivo.platformhelper

/** What PlatformHelper.share hands to the share sheet; MEDIA attaches the files in media. */
class PlatformShare {
    var shareType: Int = TEXT
    var subject: String? = null
    var text: String? = null
    var media: Array<String>? = null

    companion object {
        const val TEXT = 1
        const val MEDIA = 2
    }
}
