/*
 * Parses a revealed access code and its holder's details from JSON, giving null without a usable
 * code. The display name joins the first and last names, or else uses fallbackName.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

data class RevealedAccessCode(
    val code: String,
    val ffNo: String,
    val displayName: String,
    val role: AccountRole,
) {
    companion object {
        fun from(json: JsonValue, fallbackName: String = ""): RevealedAccessCode? {
            val code = json["access_code"].string ?: return null
            // Codes made only of whitespace count as missing.
            if (code.isBlank()) return null

            val first = json["first_name"].string.orEmpty()
            val last = json["last_name"].string.orEmpty()
            // Blank parts are dropped, so a single name is used alone without a stray space.
            val display = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")
                .ifBlank { fallbackName }

            return RevealedAccessCode(
                code = code,
                ffNo = json["ff_no"].string.orEmpty(),
                displayName = display,
                role = AccountRole.from(json["role"].string),
            )
        }
    }
}
