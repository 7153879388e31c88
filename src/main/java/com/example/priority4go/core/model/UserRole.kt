/*
 * Maps each role to its storage key and picks a role from a redirect path.
 */
package com.example.priority4go.core.model

enum class UserRole(val storageKey: String) {
    FIREFIGHTER("firefighter"),
    FAMILY("family"),
    DASHBOARD("dashboard"),
    APPARATUS("apparatus");

    companion object {
        /**
         * A null or unknown key gives null.
         */
        fun fromStorageKey(key: String?): UserRole? =
            entries.firstOrNull { it.storageKey == key }

        fun fromRedirectPath(path: String): UserRole =
            when {
                path.contains("family.php") -> FAMILY
                path.contains("dashboard.php") -> DASHBOARD
                path.contains("apparatus.php") -> APPARATUS
                else -> FIREFIGHTER
            }
    }
}
