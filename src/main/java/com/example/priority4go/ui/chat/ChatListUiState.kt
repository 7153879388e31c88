package com.example.priority4go.ui.chat

import com.example.priority4go.core.model.ChatGroup
import com.example.priority4go.core.model.ChatUser
import java.util.Locale

/**
 * Inbox UI state. The search/filter pure reducers live here.
 *
 * @property users staff list.
 * @property groups conversation list.
 * @property error error text, if any.
 * @property searchText  inbox search query.
 * @property filter      the active [ChatFilter] segment.
 * @property canCreateGroups gate for the new-group action.
 */
data class ChatListUiState(
    val isLoaded: Boolean = false,
    val users: List<ChatUser> = emptyList(),
    val groups: List<ChatGroup> = emptyList(),
    val error: String? = null,
    val searchText: String = "",
    val filter: ChatFilter = ChatFilter.ALL,
    val canCreateGroups: Boolean = false,
) {
    val filteredUsers: List<ChatUser>
        get() {
            // Hidden conversations are excluded from every filter.
            val visible = users.filter { !it.hidden }
            // Because this `when` is exhaustive, adding a filter means adding a branch here.
            val filtered = when (filter) {
                ChatFilter.ALL -> visible
                ChatFilter.UNREAD -> visible.filter { it.unread }
                ChatFilter.FAVORITES -> visible.filter { it.isFavorite }
                // This returns before search is applied, so the query never brings users back into
                // the groups tab.
                ChatFilter.GROUPS -> return emptyList() // groups-only tab
            }
            // Locale.US keeps lowercasing the same on every device locale. Names match ignoring
            // case; FF numbers match the trimmed query as typed.
            val q = searchText.trim().lowercase(Locale.US)
            return if (q.isEmpty()) filtered
            else filtered.filter { it.displayName.lowercase(Locale.US).contains(q) || it.ffNo.contains(searchText.trim()) }
        }

    val filteredGroups: List<ChatGroup>
        get() {
            // FAVORITES lists users only. ALL and GROUPS keep every visible group.
            if (filter == ChatFilter.FAVORITES) return emptyList()
            val visible = groups.filter { !it.hidden }
            val filtered = if (filter == ChatFilter.UNREAD) visible.filter { it.unread } else visible
            val q = searchText.trim().lowercase(Locale.US)
            return if (q.isEmpty()) filtered
            else filtered.filter { it.name.lowercase(Locale.US).contains(q) }
        }

    /** Conversations marked hidden. */
    val hiddenUsers: List<ChatUser> get() = users.filter { it.hidden }
    val hiddenGroups: List<ChatGroup> get() = groups.filter { it.hidden }

    /** Whether the "Hidden chats" section shows (All filter only). */
    val showsHiddenSection: Boolean
        get() = filter == ChatFilter.ALL && (hiddenUsers.isNotEmpty() || hiddenGroups.isNotEmpty())

    /**
     * This counts hidden chats regardless of the active filter or search text.
     */
    val hiddenCount: Int get() = hiddenUsers.size + hiddenGroups.size

    /** FF → display-name map. */
    val namesByFFNo: Map<String, String> get() = users.associate { it.ffNo to it.displayName }

    /**
     * Hidden chats are left out of this check, so under ALL the list can be empty while the hidden
     * section still shows.
     */
    val isEmpty: Boolean get() = filteredUsers.isEmpty() && filteredGroups.isEmpty()
}
