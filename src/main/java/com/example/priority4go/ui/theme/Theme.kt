package com.example.priority4go.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.priority4go.core.prefs.AppPreferences
import com.example.priority4go.core.prefs.Appearance
import com.example.priority4go.core.prefs.BarColor
import com.example.priority4go.core.prefs.MenuAccent

private val DarkColorScheme = darkColorScheme(
    primary = P4Colors.brandRed,
    onPrimary = Color.White,
    secondary = P4Colors.slate,
    onSecondary = Color.White,
    tertiary = P4Colors.steel,
    background = P4Colors.darkBackground,
    onBackground = Color(0xFFE6E9EE),
    surface = P4Colors.darkCardCanvas,
    onSurface = Color(0xFFE6E9EE),
    surfaceVariant = P4Colors.darkDetailCard,
    onSurfaceVariant = Color(0xFFB9C0CA),
    error = P4Colors.brandRed,
    surfaceContainerLowest = P4Colors.darkCardCanvas
)

private val LightColorScheme = lightColorScheme(
    primary = P4Colors.brandRed,
    onPrimary = Color.White,
    secondary = P4Colors.slate,
    onSecondary = Color.White,
    tertiary = P4Colors.steel,
    background = P4Colors.lightBackground,
    onBackground = P4Colors.slate,
    surface = P4Colors.lightCardCanvas,
    onSurface = P4Colors.slate,
    surfaceVariant = P4Colors.lightDetailCard,
    onSurfaceVariant = Color(0xFF5A6472),
    error = P4Colors.brandRed,
    surfaceContainerHighest = P4Colors.lightInputField
)

/**
 * Whether the app should be drawn dark: follows the stored [Appearance] preference,
 * with [Appearance.SYSTEM] deferring to the system setting.
 */
@Composable
fun rememberDarkTheme(): Boolean {
    // Read before the preferences so the same system value serves both the early fallback and the
    // SYSTEM choice.
    val systemDark = isSystemInDarkTheme()
    // If the preferences can't be loaded, fall back to the system scheme.
    val ctx = LocalContext.current
    // Keyed on the context so the preferences are looked up once per context, not on every
    // recomposition.
    val prefs = remember(ctx) { runCatching { AppPreferences.get(ctx) }.getOrNull() }
        ?: return systemDark
    // Updates whenever the stored appearance changes, so the theme switches without restarting.
    val appearance by prefs.appearance.collectAsStateWithLifecycle()
    return when (appearance) {
        Appearance.SYSTEM -> systemDark
        Appearance.LIGHT -> false
        Appearance.DARK -> true
    }
}

@Composable
fun Priority4GoTheme(
    darkTheme: Boolean = rememberDarkTheme(),
    content: @Composable () -> Unit
) {
    // The dark flag picks a whole scheme; isDarkScheme later reads darkness back from the
    // background luminance.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        // Default every un-tinted Text/icon to the on-background tone.
        content = {
            CompositionLocalProvider(
                LocalContentColor provides colorScheme.onBackground,
                content = content
            )
        }
    )
}

/** True when the active color scheme is dark. Used to select the right palette. */
@Composable
fun isDarkScheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * The screen backdrop: the base fill from [P4Colors.Backdrop.base] overlaid with a
 * linear gradient built from [P4Colors.Backdrop.stops].
 */
@Composable
fun Modifier.p4Backdrop(): Modifier {
    val dark = isDarkScheme()
    // Cache the washes so they are not reallocated on every recomposition.
    val washes = remember(dark) { P4Colors.Backdrop.stops(dark) }
    // Background modifiers draw in order, so the gradient washes paint over the base fill;
    // swapping the two would cover the washes with the base.
    return this
        .background(P4Colors.Backdrop.base(dark))
        .background(
            brush = Brush.linearGradient(
                colorStops = *washes,
                start = Offset.Zero,
                end = Offset.Infinite,
            ),
        )
}

/**
 * The container colour for a bar colour; [onContainer] gives the matching content colour.
 */
@Composable
fun BarColor.container(): Color = when (this) {
    BarColor.SLATE -> P4Colors.slate
    BarColor.RED -> P4Colors.brandRed
    // Slightly translucent so the backdrop shows through the light bar.
    BarColor.LIGHT -> MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
}

@Composable
fun BarColor.onContainer(): Color = when (this) {
    BarColor.SLATE,
    BarColor.RED -> Color.White
    // In a dark scheme the light bar sits on a dark surface, so it takes onSurface instead of
    // slate.
    BarColor.LIGHT -> if (isDarkScheme()) MaterialTheme.colorScheme.onSurface else P4Colors.slate
}

/**
 * Resolve the add/edit-pill fill for a menu accent: the light variant when the accent
 * matches the bar colour, so the pill stays visible on that bar, and the regular
 * colour otherwise.
 */
@Composable
fun MenuAccent.pill(bar: BarColor): Color = when (this) {
    MenuAccent.SLATE -> if (bar == BarColor.SLATE) P4Colors.slateLight else P4Colors.slate
    MenuAccent.RED -> if (bar == BarColor.RED) P4Colors.brandRedLight else P4Colors.brandRed
}

/**
 * The outlined `TextField` treatment: a tonal fill, the cursor, focused border and
 * focused label tinted the muted on-surface, and an outline-variant border when unfocused.
 */
@Composable
fun p4TextFieldColors(): TextFieldColors {
    // Only the light scheme sets surfaceContainerHighest, so in dark mode the field fill is the
    // Material3 default for that role.
    val field = MaterialTheme.colorScheme.surfaceContainerHighest
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = field,
        unfocusedContainerColor = field,
        cursorColor = muted,
        focusedBorderColor = muted,
        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
        focusedLabelColor = muted,
    )
}
