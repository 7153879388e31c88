/*
 * Holds chat roster members plus a flag for whether group creation is allowed.
 */
package com.example.priority4go.core.network

data class ChatRoster(
    val canCreateGroups: Boolean,
    val members: List<ChatRosterMember>,
)
