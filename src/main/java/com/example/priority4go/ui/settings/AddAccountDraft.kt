package com.example.priority4go.ui.settings

import com.example.priority4go.core.model.AccountRole

/** In-progress values for the add-account sections. */
private data class AddAccountDraft(
    val role: AccountRole = AccountRole.USER,
    val station: String = "",
    val ffNo: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val apparatusName: String = "",
)
