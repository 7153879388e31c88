/*
 * Parsed chat message. Broadcasts are marked by a fixed text prefix, which display and length
 * checks strip first; the raw timestamp string is kept beside the parsed date.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.util.Date

/** One chat message. */
data class ChatMessage(
    val id: Int,
    val senderFFNo: String,
    val message: String,
    val sentAt: Date?,
    val sentAtRaw: String,
    val isRead: Boolean,
) {
    fun isBroadcast(): Boolean = message.startsWith(BROADCAST_PREFIX)

    /**
     * For example "[Broadcast] Hi" shows as "Hi"; other messages pass through unchanged.
     */
    val displayText: String get() = message.removePrefix(BROADCAST_PREFIX)

    /** True when the text exceeds the character or newline limit. */
    fun isLong(): Boolean {
        val text = displayText
        // Either limit alone is enough: 200 characters with six newlines counts as long, and so do
        // 281 characters on one line.
        return text.length > LONG_CHARS || text.count { it == '\n' } > LONG_NEWLINES
    }

    companion object {
        const val BROADCAST_PREFIX = "[Broadcast] "
        private const val LONG_CHARS = 280
        private const val LONG_NEWLINES = 5

        fun from(json: JsonValue): ChatMessage? {
            val id = json["id"].int ?: return null
            // The raw text is stored as well, so it survives when parsing yields no date.
            val raw = json["sent_at"].string.orEmpty()
            return ChatMessage(
                id = id,
                senderFFNo = json["sender_ff_no"].string.orEmpty(),
                message = json["message"].string.orEmpty(),
                sentAt = P4Date.parse(raw),
                sentAtRaw = raw,
                isRead = json["is_read"].bool,
            )
        }
    }
}
