/*
 * Contract for loading remote preferences as JSON and saving one string value per key.
 */
package com.example.priority4go.core.prefs

import com.example.priority4go.core.network.JsonValue

/** Remote preference sync seam. */
interface PrefSync {
    suspend fun load(): JsonValue?
    suspend fun save(key: String, value: String)
}
