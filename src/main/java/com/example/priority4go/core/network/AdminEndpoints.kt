/*
 * Groups relative server paths for admin requests. All but the response-types path sit under api/.
 */
package com.example.priority4go.core.network

object AdminEndpoints {
    const val CALL = "api/get-call.php"
    const val ACCOUNTS = "api/admin-accounts.php"
    const val SETTINGS = "api/admin-settings.php"
    const val CONTACT_SUPPORT = "api/contact-support.php"
    const val EXPORT_CALLS = "api/admin-export-calls.php"
    const val RESPONSE_TYPES = "responses-config-nb.php"
}
