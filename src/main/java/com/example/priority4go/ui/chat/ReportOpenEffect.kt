package com.example.priority4go.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State

// Reports the panel as closed through the latest callback when the effect leaves composition.
@Composable
private fun ReportOpenEffect(
    visible: Boolean,
    reportOpen: State<(Boolean) -> Unit>,
) {
    // A change of visible or reportOpen also disposes, so false is reported before each restart.
    DisposableEffect(visible, reportOpen) {
        onDispose {
            reportOpen.value(false)
        }
    }
}
