package com.example.priority4go.ui.preplan

/**
 * What a preplan search is anchored to: a call and its coordinates, around which the
 * search radius is applied.
 */
data class PreplanAnchor(
    val callId: Int,
    val latitude: Double,
    val longitude: Double,
)
