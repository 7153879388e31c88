package com.example.priority4go.core.push

import java.net.URLDecoder

/**
 * Together these open either a conversation with that caller, the group chat, or
 * the call detail — depending on which field was in the URL.
 */
sealed interface PushDestination {
    data class Conversation(val ffNo: String) : PushDestination
    data class GroupConversation(val groupId: Int) : PushDestination
    data class CallDetail(val callId: Int) : PushDestination
    data object ChatList : PushDestination

    val isChat: Boolean get() = this !is CallDetail

    companion object {
        /**
         * OneSignal hands us the deep-link URL. Reads the query parameters
         * `call_id`, `chat_group` and `chat_ff`, or a `#chat` fragment.
         */
        fun fromUrl(url: String?): PushDestination? {
            val raw = url?.trim().orEmpty()
            if (raw.isEmpty()) return null

            val params = queryParams(raw)
            // The first match wins in this order: call_id, then chat_group, then chat_ff. A
            // non-numeric id is skipped and the next key is tried.
            params["call_id"]?.toIntOrNull()?.let { return CallDetail(it) }
            params["chat_group"]?.toIntOrNull()?.let { return GroupConversation(it) }
            params["chat_ff"]?.let { return Conversation(it) }

            // The fragment is checked only when no parameter matched. It gives "" when there is no
            // '#', and matching is case-insensitive.
            val fragment = raw.substringAfter('#', "")
            if (fragment.equals("chat", ignoreCase = true)) return ChatList
            return null
        }

        private fun queryParams(url: String): Map<String, String> {
            // Strip the #fragment first, then take whatever follows the '?'.
            val query = url.substringBefore('#').substringAfter('?', "")
            if (query.isEmpty()) return emptyMap()
            // A pair without '=' gets an empty value and is dropped. For a repeated key, the last
            // occurrence wins.
            return query.split('&')
                .mapNotNull { pair ->
                    if (pair.isEmpty()) return@mapNotNull null
                    val key = decode(pair.substringBefore('=')).trim()
                    val value = decode(pair.substringAfter('=', "")).trim()
                    if (key.isEmpty() || value.isEmpty()) null else key to value
                }
                .toMap()
        }

        /**
         * A malformed percent escape leaves the raw text as it is, so it does not abort parsing.
         * '+' decodes to a space.
         */
        private fun decode(value: String): String =
            runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }
}
