package com.example.priority4go.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Haptic feedback for the main gestures, routed through Compose's [HapticFeedback].
 */
class P4Haptics(private val haptics: HapticFeedback) {
    /** A tap or gentle selection. */
    fun tap() = haptics.performHapticFeedback(HapticFeedbackType.ContextClick)

    /** A deliberate click for an important action. */
    fun action() = haptics.performHapticFeedback(HapticFeedbackType.LongPress)

    /** An affirmative, completed response. */
    fun respond() = haptics.performHapticFeedback(HapticFeedbackType.Confirm)

    /** A cancelling response. */
    fun reject() = haptics.performHapticFeedback(HapticFeedbackType.Reject)
}

/** [P4Haptics] over the composition's haptic feedback. */
@androidx.compose.runtime.Composable
fun rememberHaptics(): P4Haptics {
    val haptics = androidx.compose.ui.platform.LocalHapticFeedback.current
    return androidx.compose.runtime.remember(haptics) { P4Haptics(haptics) }
}
