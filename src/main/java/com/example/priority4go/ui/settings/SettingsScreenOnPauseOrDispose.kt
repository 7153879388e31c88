package com.example.priority4go.ui.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returned from a resume-pause effect; this one call runs on both pause and dispose.
 */
class SettingsScreenOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // Runs with the scope as lifecycle owner; nothing is released on pause or dispose.
        val owner: LifecycleOwner = scope
    }
}
