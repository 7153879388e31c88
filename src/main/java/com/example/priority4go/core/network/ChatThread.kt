/*
 * Bundles a thread's chat messages with a boolean typing flag.
 */
package com.example.priority4go.core.network

import com.example.priority4go.core.model.ChatMessage

data class ChatThread(
    val messages: List<ChatMessage>,
    val typing: Boolean,
)
