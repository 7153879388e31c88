package com.example.priority4go.core.model

/**
 * Decides whether a building address represents the same place as the address
 * typed on the call. Normalization: uppercase, cut at the first comma (drop
 * trailing region/country), strip symbols, collapse whitespace, and abbreviate
 * common street suffixes so "12 Sample Drive" and "12 Sample Dr" compare equal.
 *
 * Matching is a bidirectional prefix test — either normalized string starting
 * with the other — which survives the type being shorter/longer than the full
 * stored address. An empty building address never matches.
 */
object AddressMatcher {

    private val suffixes = mapOf(
        "AVENUE" to "AV", "AVE" to "AV", "STREET" to "ST", "ROAD" to "RD",
        "DRIVE" to "DR", "COURT" to "CT", "CRT" to "CT", "CRESCENT" to "CRES",
        "BOULEVARD" to "BLVD", "LANE" to "LN", "HIGHWAY" to "HWY",
        "PLACE" to "PL", "TRAIL" to "TR",
    )

    private val nonAlphanumeric = Regex("[^A-Z0-9 ]")

    fun normalize(raw: String): String =
        raw.uppercase()
            .substringBefore(',')          // "12 Sample Dr, Springfield" -> "12 Sample Dr"
            .replace(nonAlphanumeric, " ") // strip symbols
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { suffixes[it] ?: it }

    /** True when [buildingAddress] matches [callAddress] (prefix, either direction). */
    fun matches(callAddress: String, buildingAddress: String?): Boolean {
        if (buildingAddress.isNullOrEmpty()) return false
        val call = normalize(callAddress)
        val building = normalize(buildingAddress)
        // A comma-first or symbol-only address normalizes to empty, and an empty string is a
        // prefix of everything, so this guard stops it matching any address.
        if (call.isEmpty() || building.isEmpty()) return false
        // "12 Sample Drive" normalizes to "12 SAMPLE DR", a prefix of "12 SAMPLE DR UNIT 4", so
        // the two match.
        return building.startsWith(call) || call.startsWith(building)
    }
}
