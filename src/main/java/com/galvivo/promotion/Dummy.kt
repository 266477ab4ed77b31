package com.galvivo.promotion

import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2

/** The increase-count request, whose answer nobody reads. */
class Dummy : PromotionV2({ UrlManager.PromotionV2.increaseCount })
