/*
 * Sends the Cpi request to its PromotionV2 url, with no answer fields read.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.protocol.UrlManager

class Cpi : PromotionV2({ UrlManager.PromotionV2.cpi })
