package com.example.priority4go.ui.map

import com.google.android.gms.maps.model.LatLng

/** One Street View stop. */
data class StreetStop(
    val kind: StreetStopKind,
    val position: LatLng,
    val label: String,
)
