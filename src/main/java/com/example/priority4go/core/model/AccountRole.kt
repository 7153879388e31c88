package com.example.priority4go.core.model

/**
 * The five account roles. `Admin` is the only privileged role.
 */
enum class AccountRole(val serverValue: String) {
    ADMIN("Admin"),
    USER("User"),
    APPARATUS("Apparatus"),
    DISABLED("Disabled"),
    DASHBOARD("Dashboard");

    val label: String get() = serverValue
    val isAdmin: Boolean get() = this == ADMIN

    companion object {
        /** Every role, for the role picker. */
        val assignable: List<AccountRole> = entries.toList()

        /** Tolerant lookup by server string (case-insensitive); falls back to User. */
        fun from(raw: String?): AccountRole {
            // Null and blank input trim to an empty key, which matches no serverValue, so they
            // fall back to USER like any unknown string.
            val key = raw?.trim().orEmpty()
            return entries.firstOrNull { it.serverValue.equals(key, ignoreCase = true) } ?: USER
        }
    }
}
