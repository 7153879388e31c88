/*
 * Menu accent choices, parsed from keys the same way as the other preference enums.
 */
package com.example.priority4go.core.prefs

enum class MenuAccent(val key: String, val label: String) {
    SLATE("slate", "Slate"), RED("red", "Red");
    companion object {
        /**
         * Null or unmatched keys give RED, not the first entry.
         */
        fun fromKey(raw: String?) = entries.find { it.key == raw?.trim()?.lowercase() } ?: RED
    }
}
