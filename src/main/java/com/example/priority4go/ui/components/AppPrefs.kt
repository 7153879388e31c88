package com.example.priority4go.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.priority4go.core.prefs.AppPreferences
import com.example.priority4go.core.prefs.BarColor
import com.example.priority4go.core.prefs.MenuAccent

/**
 * Composables that read [AppPreferences] values for the current context.
 */
@Composable
fun rememberAppPreferences(): AppPreferences {
    val context = LocalContext.current
    // Keyed on context so the lookup reruns only when the context changes, not on every
    // recomposition.
    return remember(context) { AppPreferences.get(context) }
}

@Composable
fun rememberImperialUnits(): Boolean {
    val prefs = rememberAppPreferences()
    // Recomposes when the value changes; collection pauses while the lifecycle is below STARTED.
    return prefs.useImperialUnits.collectAsStateWithLifecycle().value
}

/**
 * Resolve the user's chosen top/bottom bar palette, falling back to
 * [BarColor.SLATE] when the preferences are unavailable.
 */
@Composable
fun rememberTopBarColor(): BarColor {
    val prefs = rememberAppPreferencesOrNull()
    return prefs?.topBarColor?.collectAsStateWithLifecycle()?.value ?: BarColor.SLATE
}

@Composable
fun rememberBottomBarColor(): BarColor {
    val prefs = rememberAppPreferencesOrNull()
    return prefs?.bottomBarColor?.collectAsStateWithLifecycle()?.value ?: BarColor.SLATE
}

/**
 * The menu accent picked by the user, falling back to [MenuAccent.RED].
 */
@Composable
fun rememberMenuAccent(): MenuAccent {
    val prefs = rememberAppPreferencesOrNull()
    return prefs?.menuAccent?.collectAsStateWithLifecycle()?.value ?: MenuAccent.RED
}

// Null when the preferences cannot be obtained for this context.
@Composable
private fun rememberAppPreferencesOrNull(): AppPreferences? {
    val context = LocalContext.current
    // Any exception from the lookup becomes null, so callers fall back to default colors instead
    // of failing composition.
    return remember(context) { runCatching { AppPreferences.get(context) }.getOrNull() }
}
