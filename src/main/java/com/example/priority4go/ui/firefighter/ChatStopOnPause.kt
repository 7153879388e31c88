package com.example.priority4go.ui.firefighter

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.example.priority4go.ui.chat.ChatViewModel

/**
 * `onPause` cleanup for the firefighter shell: stops the chat poller.
 */
@Composable
internal fun ChatStopOnPause(
    chatViewModel: ChatViewModel,
) {
    LifecycleResumeEffect(Unit) {
        // This runs on both pause and disposal, so chat polling stops either way.
        onPauseOrDispose {
            chatViewModel.stop()
        }
    }
}
