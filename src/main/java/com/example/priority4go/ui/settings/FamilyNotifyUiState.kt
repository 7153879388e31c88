package com.example.priority4go.ui.settings

import com.example.priority4go.core.family.FamilyCode
import com.example.priority4go.core.family.FamilyNotifyState

/**
 * Everything the Family-notifications page renders: the live server [state],
 * whether a change is in flight, an inline [error], and the just-issued
 * [code].
 */
data class FamilyNotifyUiState(
    val state: FamilyNotifyState? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val code: FamilyCode? = null,
)
