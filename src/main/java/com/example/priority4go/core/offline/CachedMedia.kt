/*
 * Groups a pre-plan's cached photos, each an id with optional note, and a PDF-present flag.
 */
package com.example.priority4go.core.offline

data class CachedMedia(val photos: List<Photo>, val hasPdf: Boolean) {
    data class Photo(val id: Int, val note: String?)
}
