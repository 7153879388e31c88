package com.example.priority4go.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import com.example.priority4go.R
import com.example.priority4go.ui.components.Mdi
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Map marker graphics. Composables can't touch Canvas directly, so we draw an MDI glyph onto a Bitmap
 * and hand the resulting [BitmapDescriptor] to Maps Compose, which applies it to a Marker.
 *
 * `MapsInitializer.initialize(Context)` is called before any [BitmapDescriptorFactory] use, as the
 * Maps SDK requires.
 */
internal object MapMarkers {

    /** How many pulse frames to pre-generate (a full expanding-fade ring) — more = smoother animation. */
    const val RING_FRAMES = 18

    /** Duration of one full pulse cycle, in milliseconds. */
    const val RING_CYCLE_MILLIS = 1500L

    /** Ring expands to this multiple of the pin's radius before it disappears. */
    private const val RING_MAX_SCALE = 2.4f
    /**
     * Opacity of the first frame, when the ring hugs the pin; it falls toward zero as the ring
     * expands.
     */
    private const val RING_START_ALPHA = 0.85f

    /**
     * Renders [mdiName] as a white MDI glyph inside a solid [background]-coloured disc (and white ring)
     * and returns it as a [BitmapDescriptor].
     */
    fun circleGlyph(context: Context, mdiName: String, background: Color, sizePx: Int): BitmapDescriptor {
        // The Maps SDK must be initialised before BitmapDescriptorFactory is used; the application
        // context is passed so no Activity is retained.
        MapsInitializer.initialize(context.applicationContext)
        // sizePx must be positive, since Bitmap.createBitmap throws on a zero or negative size.
        val bitmap = createBitmap(sizePx, sizePx)
        val canvas = Canvas(bitmap)
        val radius = sizePx / 2f

        // Coloured disc with a white ring so it stands out on map tiles.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background.toArgb() }
        // The inset keeps the 0.07-wide stroke inside the bitmap. At 100 px, the circle sits at
        // radius 44 and the stroke spans 40.5 to 47.5, within the 50 px edge.
        canvas.drawCircle(radius, radius, radius - sizePx * 0.06f, fill)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.White.toArgb(); style = Paint.Style.STROKE; strokeWidth = sizePx * 0.07f
        }
        canvas.drawCircle(radius, radius, radius - sizePx * 0.06f, ring)

        // The MDI icon on top, in white.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.White.toArgb()
            textAlign = Paint.Align.CENTER
            textSize = sizePx * 0.52f
            typeface = mdiTypeface(context)
        }
        val metrics = paint.fontMetrics
        // ascent is negative and descent positive, so this shifts the baseline until the glyph's
        // vertical midpoint lands on the disc centre.
        val baseline = radius - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(Mdi.glyph(mdiName), radius, baseline, paint)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Pre-renders a full pulse cycle as transparent-background [BitmapDescriptor] frames: a ring that
     * starts hugging the [pinSizePx] pin and expands out, fading to nothing. Meant to be cycled on a timer
     * by the caller.
     */
    fun pulseRingFrames(
        context: Context,
        color: Color,
        pinSizePx: Int,
        strokePx: Float,
        frames: Int = RING_FRAMES,
    ): List<BitmapDescriptor> {
        MapsInitializer.initialize(context.applicationContext)
        val rStart = pinSizePx / 2f
        val rEnd = rStart * RING_MAX_SCALE
        // Computed once so every frame has the same size and the marker anchor doesn't jump. With
        // pin 40 and stroke 2, this gives 20 to 48 and a 102 px canvas.
        val canvasSize = ((rEnd + strokePx) * 2f).toInt() + 2   // padding so the stroke isn't clipped
        val center = canvasSize / 2f
        return List(frames) { i ->
            val raw = i / frames.toFloat()
            // When raw is 0.5, t is 0.75, so three quarters of the expansion is done in half the
            // cycle.
            val t = 1f - (1f - raw) * (1f - raw)   // ease-out: the ring races out, then lingers ever more faintly
            val radius = rStart * (1f + (RING_MAX_SCALE - 1f) * t)
            val alpha = RING_START_ALPHA * (1f - t)
            val bitmap = createBitmap(canvasSize, canvasSize)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color.copy(alpha = alpha).toArgb()
                style = Paint.Style.STROKE
                this.strokeWidth = strokePx
            }
            Canvas(bitmap).drawCircle(center, center, radius, paint)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /** Loads the bundled Material Design Icons font, falling back to the platform default if missing. */
    private fun mdiTypeface(context: Context): Typeface =
        ResourcesCompat.getFont(context, R.font.mdi) ?: Typeface.DEFAULT

    /**
     * ARGB_8888 keeps the alpha channel, leaving the area outside the circles transparent.
     */
    private fun createBitmap(width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
}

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
