package com.example.priority4go.ui.settings

import com.example.priority4go.core.model.AccountRole
import com.example.priority4go.core.model.ManagedAccount

/** A role staged for an account, awaiting confirmation. */
private data class PendingRole(val account: ManagedAccount, val role: AccountRole)
