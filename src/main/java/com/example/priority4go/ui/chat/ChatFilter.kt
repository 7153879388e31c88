package com.example.priority4go.ui.chat

/** Filter over the chat list. */
enum class ChatFilter(val label: String) {
    /**
     * With GROUPS selected, filteredUsers is always empty, so only groups are listed.
     */
    ALL("All"), UNREAD("Unread"), FAVORITES("Favorites"), GROUPS("Groups"),
}
