/*
 * Sends the news banner open log through PromotionV2, reading no answer fields.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.protocol.UrlManager

class NewsLogOpenBanner : PromotionV2({ UrlManager.PromotionV2.newsLogOpenBanner })
