/*
 * Maps integer billing response codes to enum constants, each holding its numeric code and a
 * readable label, and getByCode turns a raw code back into a constant.
 */
package com.eldatec.libs.billing.google

enum class BillingResponse(val code: Int, val label: String) {
    // region Billing client state codes
    SERVICE_TIMEOUT(-3, "BillingClient.BillingResponseCode.SERVICE_TIMEOUT"),
    FEATURE_NOT_SUPPORTED(-2, "BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED"),
    SERVICE_DISCONNECTED(-1, "BillingClient.BillingResponseCode.SERVICE_DISCONNECTED"),
    // endregion
    // region Response codes
    OK(0, "BillingClient.BillingResponseCode.OK"),
    USER_CANCELED(1, "BillingClient.BillingResponseCode.USER_CANCELED"),
    SERVICE_UNAVAILABLE(2, "BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE"),
    BILLING_UNAVAILABLE(3, "BillingClient.BillingResponseCode.BILLING_UNAVAILABLE"),
    ITEM_UNAVAILABLE(4, "BillingClient.BillingResponseCode.ITEM_UNAVAILABLE"),
    DEVELOPER_ERROR(5, "BillingClient.BillingResponseCode.DEVELOPER_ERROR"),
    ERROR(6, "BillingClient.BillingResponseCode.ERROR"),
    ITEM_ALREADY_OWNED(7, "BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED"),
    ITEM_NOT_OWNED(8, "BillingClient.BillingResponseCode.ITEM_NOT_OWNED"),
    // endregion
    UNKOWN(Int.MAX_VALUE, "BillingClient.BillingResponseCode.UNKOWN");

    companion object {
        fun getByCode(code: Int): BillingResponse {
            // Linear scan over every constant: code 7 returns ITEM_ALREADY_OWNED, while any
            // unlisted code, such as 9 or -4, returns UNKOWN instead of null.
            return values().find { it.code == code } ?: UNKOWN
        }
    }
}
