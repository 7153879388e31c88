package com.example.priority4go.ui.firefighter

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.example.priority4go.ui.calls.CallsViewModel

/**
 * `onPause` cleanup for the firefighter shell: stops the calls poller and clears
 * its auth-failure callback.
 */
@Composable
internal fun CallsStopOnPause(
    callsViewModel: CallsViewModel,
) {
    LifecycleResumeEffect(Unit) {
        onPauseOrDispose {
            callsViewModel.stop()
            // With the callback cleared, an auth failure while paused or disposed reaches no
            // handler from this composition.
            callsViewModel.poller.onAuthFailure = null
        }
    }
}
