package com.example.priority4go.ui.chat

import androidx.compose.runtime.Composable
import com.example.priority4go.core.model.ChatUser

@Composable
private fun UserRow(
    user: ChatUser,
    onOpenUser: (ChatUser) -> Unit,
    onToggleFavorite: (ChatUser) -> Unit,
    onHideUser: (ChatUser) -> Unit,
) {
    // The onOpen and onHide names pick the other overload; each lambda captures this row's user.
    UserRow(
        user = user,
        onOpen = { onOpenUser(user) },
        onToggleFavorite = { onToggleFavorite(user) },
        onHide = { onHideUser(user) },
    )
}
