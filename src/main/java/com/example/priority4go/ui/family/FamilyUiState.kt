package com.example.priority4go.ui.family

import com.example.priority4go.core.family.FamilyStatus

/**
 * What the family app is showing: the latest status plus connectivity flags. [status] is the
 * last value fetched and is kept across a failed poll.
 */
data class FamilyUiState(
    val status: FamilyStatus? = null,
    val loaded: Boolean = false,
    val unreachable: Boolean = false,
)
