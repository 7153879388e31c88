package com.example.priority4go.core.model

import com.example.priority4go.ui.components.Mdi

/**
 * Option lists and label validation for response type buttons.
 */
object ResponseTypeConfig {
    /**
     * Applies to the trimmed label, so surrounding spaces don't count toward the limit.
     */
    const val LABEL_MAX = 14

    val COLORS: List<String> = listOf(
        "success", "danger", "warning", "info",
        "purple", "teal", "pink", "dark", "gray",
    )

    /**
     * Keys match COLORS one to one.
     */
    val COLOR_LABELS: Map<String, String> = mapOf(
        "success" to "Green",
        "danger"  to "Red",
        "warning" to "Orange",
        "info"    to "Blue",
        "purple"  to "Purple",
        "teal"    to "Teal",
        "pink"    to "Pink",
        "dark"    to "Dark",
        "gray"    to "Gray",
    )

    /** Icon names available for buttons. */
    val ICONS: List<String>
        get() = Mdi.allNames

    /** Labels that new buttons can't use. */
    val RESERVED_LABELS: Set<String> = setOf("AVAILABLE", "UNAVAILABLE")

    const val DEFAULT_ICON = "mdi-checkbox-marked-circle-outline"

    const val DEFAULT_COLOR = "info"

    /**
     * Ignores case and surrounding whitespace, so " available " is reserved.
     */
    fun isReserved(label: String): Boolean =
        label.trim().uppercase() in RESERVED_LABELS

    /** @return human-readable error or null if the label is acceptable. */
    fun labelProblem(label: String, isNew: Boolean): String? {
        val trimmed = label.trim()
        // Checks run in order and only the first problem is reported.
        if (trimmed.isEmpty()) return "Label required."
        if (trimmed.length > LABEL_MAX) return "Max ${LABEL_MAX} characters."
        // Only new buttons are blocked, so an existing button can keep a reserved label while
        // being edited.
        if (isNew && isReserved(trimmed)) {
            return "'$trimmed' is reserved. Edit the existing button instead."
        }
        return null
    }

    /** Display label for a GPS mode value. */
    fun gpsModeLabel(mode: Int): String = when (mode) {
        1 -> "ETA to station"
        2 -> "ETA to scene"
        else -> "No tracking"
    }

    /** Short label for a GPS mode value. */
    fun gpsModeShortLabel(mode: Int): String = when (mode) {
        1 -> "Station"
        2 -> "Scene"
        else -> "None"
    }

    /** Returns the button currently holding a tracking mode, if any (excluding the one being edited). */
    fun currentOwnerOf(mode: Int, types: List<ResponseType>, excludingId: Int?): ResponseType? {
        // Mode 0 never has an owner because any number of buttons may have no tracking.
        if (mode == 0) return null
        // With excludingId null every button is considered, and only the first match is returned.
        return types.firstOrNull { it.gpsMode == mode && (excludingId == null || it.id != excludingId) }
    }
}
