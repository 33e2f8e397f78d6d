/*
 * BillingManagerFactory builds billing for GOOGLE and XIAOMI only; NONE and AMAZON give null.
 */
package com.eldatec.libs.billing

/**
 * The store a BillingManager works with. NONE until the builder picks one.
 */
enum class BillingManagerType {
    NONE,
    GOOGLE,
    AMAZON,
    XIAOMI
}
