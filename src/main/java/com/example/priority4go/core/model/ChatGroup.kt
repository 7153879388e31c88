/*
 * Parsed group chat. The parser fills only id, name and member count; unread and hidden stay false
 * until the overview join sets them.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/** A group chat. Unread and hidden flags are joined client-side. */
data class ChatGroup(
    val id: Int,
    val name: String,
    val memberCount: Int,
    val unread: Boolean = false,
    val hidden: Boolean = false,
) {
    companion object {
        fun from(json: JsonValue): ChatGroup? {
            // Without an integer id the group is dropped (null); name and count fall back to
            // defaults.
            val id = json["id"].int ?: return null
            return ChatGroup(
                id = id,
                name = json["name"].string ?: "Group",
                memberCount = json["member_count"].int ?: 0,
            )
        }
    }
}
