package com.example.priority4go.ui.map

/**
 * A Street View request as DATA: the list of stops and which kind of stop to start on.
 */
internal data class StreetViewRequest(
    val stops: List<StreetStop>,
    val initial: StreetStopKind,
)
