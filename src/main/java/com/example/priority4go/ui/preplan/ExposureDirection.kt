package com.example.priority4go.ui.preplan

import androidx.compose.ui.graphics.Color

/** A labeled, colored exposure direction. */
internal data class ExposureDirection(
    val key: String,
    val label: String,
    val icon: String,
    val color: Color,
)
