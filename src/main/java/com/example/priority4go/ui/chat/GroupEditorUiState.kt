/*
 * Holds group-editor form state: roster, name, selected ids, save progress and error.
 */
package com.example.priority4go.ui.chat

import com.example.priority4go.core.network.ChatRosterMember

data class GroupEditorUiState(
    val roster: List<ChatRosterMember> = emptyList(),
    val name: String = "",
    val selected: Set<String> = emptySet(),
    val saving: Boolean = false,
    val error: String? = null,
) {
    /**
     * False while saving, for a blank name, or with fewer than two ids selected.
     */
    val canSave: Boolean get() = !saving && name.isNotBlank() && selected.size >= 2
}
