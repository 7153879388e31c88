package com.example.priority4go.ui.chat

import androidx.compose.runtime.Composable
import com.example.priority4go.core.model.ChatUser

@Composable
private fun HiddenUserRow(
    user: ChatUser,
    onUnhideUser: (ChatUser) -> Unit,
) {
    // Subtitle is null when station is null; station 4 gives "Station 4".
    HiddenRow(
        title = user.displayName,
        subtitle = user.station?.let { "Station $it" },
        onUnhide = { onUnhideUser(user) },
    )
}
