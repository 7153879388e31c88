/*
 * Holds the state of one open conversation and keeps it current by polling the server every six
 * seconds while a target is open. open() resets the state, cancels any earlier loop and starts one
 * that calls loadMessages; close() stops it and clears the target. Draft edits update the state
 * and may send throttled typing pings, and send() posts the trimmed draft and reloads at once. In
 * group chats, isMine depends on the signed-in user's FF# from the call poller's live payload, so
 * it returns false until that payload is present.
 */
package com.example.priority4go.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.model.ChatMessage
import com.example.priority4go.core.model.ChatTarget
import com.example.priority4go.core.network.ChatThread
import com.example.priority4go.core.network.P4Client
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives a single 1:1 or group conversation: load + poll messages, send,
 * typing pings, and drafts.
 */
class ConversationViewModel(application: Application) : AndroidViewModel(application) {

    private val client = P4Client.get(application)
    private val poller = CallPoller.get(application)

    private val _state = MutableStateFlow(ConversationUiState())
    val state: StateFlow<ConversationUiState> = _state.asStateFlow()

    private var target: ChatTarget? = null
    private var pollJob: Job? = null
    /**
     * Epoch millis of the last typing ping; starting at zero lets the first non-blank draft ping
     * at once.
     */
    private var lastTypingPing = 0L

    fun open(target: ChatTarget) {
        // Re-opening the same target keeps the running poller instead of
        // restarting it.
        if (this.target == target && pollJob?.isActive == true) return
        this.target = target
        // Clearing state before the new loop starts keeps the previous target's messages, draft
        // and errors from showing under the new one.
        _state.value = ConversationUiState()
        // Cancelling first ensures only one poll loop writes to the state at a time.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                loadMessages()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun close() {
        pollJob?.cancel()
        pollJob = null
        target = null
    }

    /** True when the sender is the signed-in user. User chats = not the
     *  partner; group chats = matches my FF# (from the live poll payload). */
    fun isMine(message: ChatMessage): Boolean {
        return when (val t = target) {
            is ChatTarget.User -> message.senderFFNo != t.user.ffNo
            is ChatTarget.Group -> {
                val me = poller.payload.value?.meFFNo
                me != null && message.senderFFNo == me
            }
            null -> false
        }
    }

    /** Newest message I sent (user chats only), for read receipts. */
    fun receiptMessageId(): Int? {
        // Group chats get no receipt id, so only user chats report read receipts.
        if (target !is ChatTarget.User) return null
        return _state.value.messages.lastOrNull { isMine(it) }?.id
    }

    private suspend fun loadMessages() {
        val t = target ?: return
        // Any failed fetch is dropped and this tick is skipped, leaving the current messages in
        // place; the next poll tries again.
        val thread = runCatching {
            when (t) {
                is ChatTarget.User -> client.fetchChatMessages(t.user.ffNo)
                is ChatTarget.Group -> ChatThread(client.fetchGroupMessages(t.group.id), false)
            }
        }.getOrNull() ?: return
        _state.update { current ->
            val messages = if (thread.messages != current.messages) thread.messages else current.messages
            // Typing status is replaced on every load, and group threads always report false.
            current.copy(messages = messages, otherIsTyping = thread.typing)
        }
    }

    fun setDraft(text: String) {
        _state.update { it.copy(draft = text) }
        pingTyping(text)
    }

    private fun pingTyping(draft: String) {
        val user = (target as? ChatTarget.User)?.user ?: return
        val now = System.currentTimeMillis()
        // Example: after a ping at 10_000 ms, a keystroke at 12_000 is skipped (2_000 ≤ 2_500),
        // and one at 12_501 pings.
        if (draft.isBlank() || now - lastTypingPing <= TYPING_THROTTLE_MS) return
        lastTypingPing = now
        viewModelScope.launch { client.sendTypingPing(user.ffNo) }
    }

    fun send() {
        val t = target ?: return
        val text = _state.value.draft.trim()
        // The sending flag blocks a second send while a request is still in flight.
        if (text.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, sendError = null) }
        viewModelScope.launch {
            val result = runCatching {
                when (t) {
                    is ChatTarget.User -> client.sendChatMessage(t.user.ffNo, text)
                    is ChatTarget.Group -> client.sendGroupMessage(t.group.id, text)
                }
            }
            // The draft is cleared only on success, so failed text stays in the box for a retry.
            if (result.isSuccess) {
                _state.update { it.copy(draft = "", sending = false) }
                loadMessages() // reload so the sent message shows at once
            } else {
                _state.update { it.copy(sending = false, sendError = "Message failed to send.") }
            }
        }
    }

    fun senderName(ffNo: String, namesByFFNo: Map<String, String>): String {
        // Lookup order is the caller's map, then the poller's names, then a label built from the
        // number.
        return namesByFFNo[ffNo] ?: poller.name(ffNo) ?: "FF# $ffNo"
    }

    companion object {
        /**
         * Milliseconds between message polls and the minimum gap between typing pings.
         */
        private const val POLL_INTERVAL_MS = 6_000L
        private const val TYPING_THROTTLE_MS = 2_500L
    }
}
