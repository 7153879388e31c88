/*
 * Theme choices, each with a stored key and a display label.
 */
package com.example.priority4go.core.prefs

enum class Appearance(val key: String, val label: String) {
    SYSTEM("system", "System"), LIGHT("light", "Light"), DARK("dark", "Dark");
    companion object {
        /**
         * Keys match after trim and lowercase, so " Dark " gives DARK; null or unknown input gives
         * SYSTEM.
         */
        fun fromKey(raw: String?) = entries.find { it.key == raw?.trim()?.lowercase() } ?: SYSTEM
    }
}
