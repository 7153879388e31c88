package com.example.priority4go.ui.settings

import com.example.priority4go.core.family.FamilyContact

/**
 * Sealed, so a when over these variants needs no else branch.
 */
private sealed interface PendingAction {
    data class Remove(val contact: FamilyContact) : PendingAction
    data class Regenerate(val contact: FamilyContact) : PendingAction
}
