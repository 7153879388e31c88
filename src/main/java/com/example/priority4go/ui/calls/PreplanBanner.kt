package com.example.priority4go.ui.calls

/**
 * Result of a call-card preplan lookup. `Direct` = a preplan whose building
 * address matches the call's address. `Nearby` = preplans were found near
 * the call but none matched its address.
 */
sealed interface PreplanBanner {
    data class Direct(val surveyId: Int, val name: String) : PreplanBanner
    /**
     * Count is every result returned, none of which matched the address.
     */
    data class Nearby(val count: Int) : PreplanBanner
}
