package com.example.priority4go.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed palette colors, a light and dark backdrop gradient, and a lookup that turns text tokens
 * into colors.
 */
object P4Colors {
    val slate: Color = Color(0xFF313A46)
    val slateLight: Color = Color(0xFF48525F)
    val brandRed: Color = Color(0xFFB03A2E)
    val brandRedLight: Color = Color(0xFFCB5442)
    val steel: Color = Color(0xFF2E4A6B)
    val familyCyan: Color = Color(0xFF35B8E0)

    val lightBackground: Color = Color(0xFFE8EDF5)
    val lightBackgroundWash: Color = Color(0xFFF6E9E4)
    val darkBackground: Color = Color(0xFF13161B)

    val lightCardCanvas: Color = Color(0xFFF2F3F6)
    val darkCardCanvas: Color = Color(0xFF1E232A)

    val lightDetailCard: Color = Color.White
    val lightInputField: Color = Color(0xFFF8F9FB)
    val darkDetailCard: Color = Color(0xFF2A2F36)

    object Backdrop {
        private val LightSlateWash = Color(0xFF7891C3)
        private val LightRedWash = Color(0xFFDC826E)
        private val DarkSlateWash = Color(0xFF2A3E6E)
        private val DarkRedWash = Color(0xFF6E2620)

        fun base(dark: Boolean): Color = if (dark) darkBackground else lightBackground

        // Returns position and color pairs with positions rising from 0 to 1, a slate tint at the
        // start and a red tint at the end, faintest in the middle. All alphas lie between 0.08 and
        // 0.28, so whatever lies beneath shows through.
        fun stops(dark: Boolean): Array<Pair<Float, Color>> = if (dark) {
            arrayOf(
                0f to DarkSlateWash.copy(alpha = 0.28f),
                0.40f to DarkSlateWash.copy(alpha = 0.16f),
                0.72f to DarkRedWash.copy(alpha = 0.13f),
                1f to DarkRedWash.copy(alpha = 0.24f),
            )
        } else {
            arrayOf(
                0f to LightSlateWash.copy(alpha = 0.22f),
                0.32f to LightSlateWash.copy(alpha = 0.10f),
                0.68f to LightRedWash.copy(alpha = 0.08f),
                1f to LightRedWash.copy(alpha = 0.18f),
            )
        }
    }

    /**
     * Keys are lowercase to match the lowercased lookup, and several keys share one value: info
     * and primary, gray, grey and secondary, and danger reuses brandRed.
     */
    private val named: Map<String, Color> = mapOf(
        "success" to Color(0xFF198754),
        "danger" to brandRed,
        "warning" to Color(0xFFD97706),
        "info" to Color(0xFF0D6EFD),
        "primary" to Color(0xFF0D6EFD),
        "purple" to Color(0xFF7C3AED),
        "teal" to Color(0xFF0D9488),
        "pink" to Color(0xFFDB2777),
        "dark" to Color(0xFF1F2937),
        "gray" to Color(0xFF6B7280),
        "grey" to Color(0xFF6B7280),
        "secondary" to Color(0xFF6B7280),
    )

    /** Hex ("#RRGGBB"/"#AARRGGBB") or named token → Color; anything else falls back to "info". */
    fun fromToken(token: String?): Color {
        // A null token becomes empty, which has no "#" and matches no key, so it ends at the info
        // color.
        val raw = token?.trim().orEmpty()
        if (raw.startsWith("#")) {
            val hex = raw.removePrefix("#")
            // Any non-hex character makes this null, so the token falls through to info.
            val parsed = hex.toLongOrNull(16)
            if (parsed != null) {
                val color = when (hex.length) {
                    // Six digits carry no alpha, so the OR makes the color fully opaque; for
                    // example "#198754" gives 0xFF198754.
                    6 -> Color(0xFF000000L or parsed)
                    // Eight digits are read with alpha first, as AARRGGBB.
                    8 -> Color(parsed)
                    else -> null // other lengths fall back to info
                }
                if (color != null) return color
            }
        } else {
            // Name lookup ignores case, so "Danger" finds danger; a "#" token that fails to parse
            // is never tried as a name.
            named[raw.lowercase()]?.let { return it }
        }
        return named.getValue("info") // unrecognised - treat as info
    }
}
