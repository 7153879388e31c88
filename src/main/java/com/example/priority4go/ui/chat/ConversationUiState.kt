package com.example.priority4go.ui.chat

import com.example.priority4go.core.model.ChatMessage

/**
 * Conversation UI state: messages, draft, send status and typing indicator.
 *
 * @property sendError failure text from the last send, if any.
 * @property otherIsTyping whether the other party is typing.
 */
data class ConversationUiState(
    val messages: List<ChatMessage> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val sendError: String? = null,
    val otherIsTyping: Boolean = false,
) {
    /**
     * A whitespace-only draft can't be sent, and no new send can start while one is still in
     * flight.
     */
    val canSend: Boolean get() = !sending && draft.isNotBlank()

    /**
     * A draft with ≥ 2 explicit newlines, or longer than 90 chars, wants more room.
     */
    val draftWantsRoom: Boolean get() = draft.count { it == '\n' } >= 2 || draft.length > 90
}
