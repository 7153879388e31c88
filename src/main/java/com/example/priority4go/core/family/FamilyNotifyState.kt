package com.example.priority4go.core.family

import com.example.priority4go.core.network.JsonValue

/** The subscriber's family-notify state: a contact list plus a master toggle. */
data class FamilyNotifyState(
    val enabled: Boolean,
    val contacts: List<FamilyContact>,
) {
    /** Whether another contact can be added: the master is on and under the cap. */
    val canAddContact: Boolean get() = enabled && contacts.size < MAX_CONTACTS

    companion object {
        /** Maximum number of contacts. */
        const val MAX_CONTACTS = 3

        /** The master-off state. */
        val Off = FamilyNotifyState(false, emptyList())

        /**
         * Parse the server's [contacts] array, sorted by slot for stable
         * numbering. An empty list falls back to slot 1 built from the
         * top-level label when enabled. The master toggle follows [enabled].
         */
        fun from(json: JsonValue): FamilyNotifyState {
            val enabled = json["enabled"].bool
            val list = json["contacts"].array
                .mapNotNull { row ->
                    val slot = row["slot"].int ?: return@mapNotNull null
                    FamilyContact(slot = slot, label = row["label"].stringOr(""))
                }
                .sortedBy { it.slot }
                .ifEmpty {
                    // Runs only when no row with a slot survived, giving the primary its top-level
                    // label.
                    if (enabled) listOf(FamilyContact(FamilyContact.FIRST_SLOT, json["label"].stringOr("")))
                    else emptyList()
                }
            // A disabled state always carries no contacts, even if the server sent some.
            return FamilyNotifyState(enabled, if (enabled) list else emptyList())
        }
    }
}
