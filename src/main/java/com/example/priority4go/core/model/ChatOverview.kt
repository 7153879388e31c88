/*
 * Builds the chat overview from one payload. Users and groups are parsed first, then flagged by
 * membership in separate state arrays keyed by user ffNo or group id. Entries that fail to parse
 * are dropped, and state entries naming no listed user or group have no effect.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/**
 * The chat overview payload: users + groups with the per-user state
 * arrays joined onto them.
 */
data class ChatOverview(
    val users: List<ChatUser>,
    val groups: List<ChatGroup>,
) {
    companion object {
        val EMPTY = ChatOverview(emptyList(), emptyList())

        fun from(json: JsonValue): ChatOverview {
            // State arrays become sets so each lookup below is a membership test rather than a
            // list scan.
            val unreadUsers = stringSet(json["unread"])
            val favorites = stringSet(json["favorites"])
            val hiddenUsers = stringSet(json["hidden_users"])
            val typing = stringSet(json["typing_users"])
            // Flags are independent: a user listed in both unread and favorites gets both set
            // true, and a user in no array keeps all four false.
            val users = json["users"].array.mapNotNull(ChatUser::from).map { user ->
                user.copy(
                    unread = user.ffNo in unreadUsers,
                    isFavorite = user.ffNo in favorites,
                    hidden = user.ffNo in hiddenUsers,
                    typing = user.ffNo in typing,
                )
            }

            // Group state arrays hold integer ids; non-integer entries are skipped by intSet.
            val unreadGroups = intSet(json["group_unread"])
            val hiddenGroups = intSet(json["hidden_groups"])
            val groups = json["groups"].array.mapNotNull(ChatGroup::from).map { group ->
                group.copy(
                    unread = group.id in unreadGroups,
                    hidden = group.id in hiddenGroups,
                )
            }
            return ChatOverview(users, groups)
        }

        /**
         * Duplicates collapse, and entries that are not strings are discarded.
         */
        private fun stringSet(json: JsonValue): Set<String> =
            json.array.mapNotNull { it.string }.toSet()

        private fun intSet(json: JsonValue): Set<Int> =
            json.array.mapNotNull { it.int }.toSet()
    }
}
