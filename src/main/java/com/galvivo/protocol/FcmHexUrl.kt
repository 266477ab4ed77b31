package com.galvivo.protocol

/** Hex-encoded values of UrlManager.Fcm, by zone (placeholder hosts). */
object FcmHexUrl {
    val real = "687474703a2f2f7265616c2e66636d2e686976652e696e76616c6964"
    val sandbox = "687474703a2f2f73616e64626f782e66636d2e686976652e696e76616c6964"
    val test = "687474703a2f2f746573742e66636d2e686976652e696e76616c6964"
    val dev = "687474703a2f2f6465762e66636d2e686976652e696e76616c6964"
}
