package com.example.priority4go.ui.family

import android.content.Context

import androidx.compose.runtime.State

import com.example.priority4go.core.family.FamilyPush

/** Polls until sign-out, then clears family push state and reports the lost session. */
internal suspend fun FamilyViewModel.pollForSessionLoss(context: Context, sessionLost: State<() -> Unit>) {
    poll {
        // Push state is cleared before the callback runs, so session-lost handling never sees
        // stale push state.
        FamilyPush.clear(context)
        sessionLost.value()
    }
}
