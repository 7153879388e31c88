package com.example.priority4go.ui.components

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Renders an MDI glyph as text in the icon font. */
@Composable
fun MdiIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: TextUnit = 16.sp,
    tint: Color = Color.Unspecified,
) {
    // Follow the surrounding content colour when the caller doesn't force a tint.
    val resolvedTint = if (tint == Color.Unspecified) LocalContentColor.current else tint
    // The glyph string is a private-use code point, so it renders as the icon only with
    // Mdi.fontFamily. The default font has no glyph for it.
    Text(
        text = Mdi.glyph(name),
        modifier = modifier,
        color = resolvedTint,
        fontSize = size,
        fontFamily = Mdi.fontFamily,
    )
}
