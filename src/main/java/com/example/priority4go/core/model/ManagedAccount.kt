/*
 * Holds one account row for management screens and derives its display labels. from() requires an
 * integer account_id, turns missing strings into empty ones, trims the names and maps the role
 * text through AccountRole.from. The label properties then choose their format by role and by
 * which names are blank.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/** An account as listed for management. */
data class ManagedAccount(
    val accountId: Int,
    val ffNo: String,
    val firstName: String,
    val lastName: String,
    val role: AccountRole,
    val station: String,
) {
    val isDisabled: Boolean get() = role == AccountRole.DISABLED

    val displayName: String
        get() {
            val full = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
            // With both names blank and ffNo "123", this gives "FF# 123".
            return full.ifBlank { "FF# $ffNo" }
        }

    val metaSuffix: String
        get() = when (role) {
            AccountRole.DASHBOARD -> ffNo
            // For example, ffNo "42" and station "7" give "42 · 7".
            AccountRole.APPARATUS -> "$ffNo · $station"
            else -> "FF# $ffNo · $station"
        }

    val initials: String
        get() {
            val parts = listOf(firstName, lastName).filter { it.isNotBlank() }
            // With no names this gives the last two characters of ffNo, all of ffNo if it is
            // shorter, and empty if ffNo is empty.
            if (parts.isEmpty()) return ffNo.takeLast(2)
            // For example, "ann" and "lee" give "AL".
            return parts.take(2).joinToString("") { it.first().uppercase() }
        }

    companion object {
        const val FF_NO_MAX = 10
        const val NAME_MAX = 40

        fun from(json: JsonValue): ManagedAccount? {
            val id = json["account_id"].int ?: return null
            return ManagedAccount(
                accountId = id,
                ffNo = json["ff_no"].string.orEmpty(),
                firstName = json["first_name"].string.orEmpty().trim(),
                lastName = json["last_name"].string.orEmpty().trim(),
                role = AccountRole.from(json["role"].string),
                station = json["station"].string.orEmpty(),
            )
        }
    }
}
