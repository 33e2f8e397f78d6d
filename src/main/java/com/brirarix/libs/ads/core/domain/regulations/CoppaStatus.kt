/*
 * COPPA child-treatment states pushed to providers; UNKNOWN is the default.
 */
package com.brirarix.libs.ads.core.domain.regulations

enum class CoppaStatus {
    UNKNOWN,
    CHILD_TREATMENT_FALSE,
    CHILD_TREATMENT_TRUE,
    NOT_APPLICABLE

}
