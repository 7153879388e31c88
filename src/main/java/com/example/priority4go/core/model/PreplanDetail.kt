/*
 * Turns a parsed JSON preplan object into a PreplanDetail, either from a response that holds it
 * under "preplan" beside a "can_view_secure" flag, or from a cached JSON string of the object
 * itself. Both paths go through build, which rejects objects without an integer survey_id. It
 * derives two views: each string-valued entry under its original key, and a sorted display list
 * without hidden, coordinate or empty entries. rawJson keeps the cached string, or re-encodes the
 * object when none is given.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import java.util.LinkedHashMap
import java.util.Locale

/**
 * A single building preplan. [fields] are the *raw* snake_case keys kept
 * verbatim, while [allFields] holds prettified labels for display.
 */
data class PreplanDetail(
    val surveyId: Int,
    val buildingName: String?,
    val buildingAddress: String?,
    val hazards: String?,
    val secureData: String?,
    val canViewSecure: Boolean,
    val fields: Map<String, String>,
    val allFields: List<Pair<String, String>>,
    val rawJson: String?,
) {
    /**
     * Empty strings are treated like missing keys, so callers get null either way.
     */
    fun field(key: String): String? = fields[key]?.takeIf { it.isNotEmpty() }

    companion object {
        private val HIDDEN_KEYS = setOf(
            "survey_id", "activelisting", "securedata", "secureaccess",
            "quick_action_hazards_to_personnel", "whocanedit", "pdf_file_path",
        )

        fun from(json: JsonValue): PreplanDetail? =
            build(json["preplan"], json["can_view_secure"].bool, rawJson = null)

        /** Rebuild strictly from a cached preplan object. */
        fun fromCached(rawJson: String, canViewSecure: Boolean): PreplanDetail? =
            build(JsonValue.parse(rawJson), canViewSecure, rawJson)

        private fun build(preplan: JsonValue, canViewSecure: Boolean, rawJson: String?): PreplanDetail? {
            // Returning null here lets callers drop entries that lack an integer id.
            val surveyId = preplan["survey_id"].int ?: return null
            return PreplanDetail(
                surveyId = surveyId,
                buildingName = preplan["building_name"].string,
                buildingAddress = preplan["building_address"].string,
                hazards = preplan["quick_action_hazards_to_personnel"].string,
                secureData = preplan["securedata"].string,
                canViewSecure = canViewSecure,
                fields = rawFields(preplan),
                allFields = flatten(preplan),
                rawJson = rawJson ?: preplan.encodeToString(),
            )
        }

        private fun rawFields(preplan: JsonValue): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            // Values whose string view is null are left out.
            for ((key, value) in preplan.obj) value.string?.let { out[key] = it }
            return out
        }

        private fun flatten(preplan: JsonValue): List<Pair<String, String>> {
            val raw = LinkedHashMap<String, JsonValue>()
            for ((key, value) in preplan.obj) {
                if (key in HIDDEN_KEYS) continue
                // This is a substring match, so a key like "site_latitude" is also dropped.
                if ("latitude" in key || "longitude" in key) continue
                raw[key] = value
            }
            // Sorting uses the prettified labels, not the raw keys.
            return raw.mapNotNull { (key, value) ->
                val text = value.string?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                prettify(key) to text
            }.sortedBy { it.first }
        }

        /**
         * Lowercasing before capitalizing gives "BUILDING_name" → "Building Name". Locale.US keeps
         * the case mapping independent of the device locale.
         */
        private fun prettify(key: String): String =
            key.replace('_', ' ').split(' ').joinToString(" ") {
                it.lowercase(Locale.US).replaceFirstChar { c -> c.uppercase(Locale.US) }
            }
    }
}
