package com.eldatec.libs.billing.xiaomi

/**
 * A purchase that ended at Xiaomi's payment service, with the order it paid for.
 */
class MiPurchaseInfo(val sku: String, val miBuyOfflineInfo: MiPlatformIntegration.BuyOfflineInfo)
