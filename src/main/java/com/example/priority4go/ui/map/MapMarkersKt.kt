@file:JvmName("MapMarkersKt")

package com.example.priority4go.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.BitmapDescriptor

/** Remembers a glyph marker bitmap descriptor for the given MDI icon and colour — [sizeDp] is the mark's diameter. */
@Composable
fun rememberGlyphMarker(mdiName: String, background: Color, sizeDp: Int): BitmapDescriptor {
    val context = LocalContext.current
    val density = LocalDensity.current
    // density is a key so a density change redraws at the new pixel size.
    return remember(mdiName, background, sizeDp, density) {
        // Bitmap sizes are whole pixels, so the diameter is rounded.
        MapMarkers.circleGlyph(context, mdiName, background, with(density) { sizeDp.dp.roundToPx() })
    }
}

/** The pre-rendered pulse-ring frames for one pin "animation" cycle — see [MapMarkers.pulseRingFrames]. */
@Composable
fun rememberPulseRingFrames(
    color: Color,
    pinSizeDp: Int,
    strokeDp: Float = 2.5f,
): List<BitmapDescriptor> {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Frames are rebuilt only when color, pinSizeDp or density change.
    return remember(color, pinSizeDp, density) {
        with(density) {
            // Stroke width stays fractional because Paint accepts float widths.
            MapMarkers.pulseRingFrames(context, color, pinSizeDp.dp.roundToPx(), strokeDp.dp.toPx())
        }
    }
}
