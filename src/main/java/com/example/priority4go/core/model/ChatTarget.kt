/*
 * Names what a conversation is opened with, either a single user or a group, and each gives its
 * own title.
 */
package com.example.priority4go.core.model

/**
 * A chat target: a DM with one colleague, or a group.
 */
sealed interface ChatTarget {
    val title: String

    data class User(val user: ChatUser) : ChatTarget {
        override val title: String get() = user.displayName
    }

    data class Group(val group: ChatGroup) : ChatTarget {
        override val title: String get() = group.name
    }
}
