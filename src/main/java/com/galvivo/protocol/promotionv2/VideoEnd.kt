/*
 * Sends the VideoEnd request to its PromotionV2 url, reading no answer fields.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.protocol.UrlManager

class VideoEnd : PromotionV2({ UrlManager.PromotionV2.videoEnd })
