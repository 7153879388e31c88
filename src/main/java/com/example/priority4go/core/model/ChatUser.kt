/*
 * Holds one chat contact parsed from JSON, with unread, favorite, hidden and typing flags
 * defaulting to false. from drops objects lacking ff_no, while stableKey and getInitials derive a
 * comparison key and an avatar label from the fields.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import java.util.Locale

data class ChatUser(
    val ffNo: String,
    val displayName: String,
    val station: String?,
    val lastTimestamp: Long?,
    val lastRelative: String?,
    val unread: Boolean = false,
    val isFavorite: Boolean = false,
    val hidden: Boolean = false,
    val typing: Boolean = false,
) {
    /**
     * Joins every field except lastRelative with '|' and is rebuilt on each read; a null station
     * or timestamp becomes empty or 0, so null and 0 give the same key.
     */
    val stableKey: String
        get() = buildString {
            append(ffNo)
            append('|')
            append(displayName)
            append('|')
            append(station ?: "")
            append('|')
            append(lastTimestamp ?: 0L)
            append('|')
            append(unread)
            append('|')
            append(isFavorite)
            append('|')
            append(hidden)
            append('|')
            append(typing)
        }

    /**
     * Takes the first letters of the first two non-empty words: "ann lee ray" gives "AL", and a
     * blank name gives "?".
     */
    fun getInitials(): String =
        displayName.split(' ')
            .filter { it.isNotEmpty() }
            .take(2)
            .mapNotNull { it.firstOrNull() }
            .joinToString("")
            .uppercase(Locale.US)
            .ifEmpty { "?" }

    companion object {
        fun from(json: JsonValue): ChatUser? {
            val ffNo = json["ff_no"].getString() ?: return null
            return ChatUser(
                ffNo = ffNo,
                displayName = json["display_name"].getString()
                    ?: json["name"].getString()
                    ?: "FF# $ffNo",
                station = json["station"].getString(),
                lastTimestamp = json["last_ts"].getDouble()?.toLong(),
                lastRelative = json["last_rel"].getString(),
            )
        }
    }
}
