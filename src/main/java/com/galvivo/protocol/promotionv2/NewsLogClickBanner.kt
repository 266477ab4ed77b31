/*
 * Sends the news banner click log through PromotionV2, reading no answer fields.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.protocol.UrlManager

class NewsLogClickBanner : PromotionV2({ UrlManager.PromotionV2.newsLogClickBanner })
