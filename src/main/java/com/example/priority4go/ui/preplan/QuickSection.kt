package com.example.priority4go.ui.preplan

import androidx.compose.ui.graphics.Color

/** A titled, colored block of key/value rows. */
internal data class QuickSection(
    val title: String,
    val icon: String,
    val color: Color,
    val rows: List<Pair<String, String>>,
)
