package com.example.priority4go.core.family

/** One slot in the multi-contact family notify list. */
data class FamilyContact(val slot: Int, val label: String) {
    /** Label shown in the UI, with a numbered fallback. */
    val displayName: String get() = label.trim().ifEmpty { "Contact $slot" }

    /** The first slot is the fixed primary; only extras can be removed. */
    val isRemovable: Boolean get() = slot != FIRST_SLOT

    /**
     * Slot numbers start at 1, so the primary's fallback name reads "Contact 1".
     */
    companion object {
        /** The first slot is the fixed primary contact. */
        const val FIRST_SLOT = 1
    }
}
