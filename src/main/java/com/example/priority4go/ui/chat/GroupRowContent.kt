package com.example.priority4go.ui.chat

import androidx.compose.runtime.Composable
import com.example.priority4go.core.model.ChatGroup

@Composable
private fun GroupRow(
    group: ChatGroup,
    onOpenGroup: (ChatGroup) -> Unit,
    onHideGroup: (ChatGroup) -> Unit,
    onDeleteGroup: (ChatGroup) -> Unit,
) {
    // The onOpen, onHide and onDelete names pick the other overload, so this is not recursion.
    GroupRow(
        group = group,
        onOpen = { onOpenGroup(group) },
        onHide = { onHideGroup(group) },
        onDelete = { onDeleteGroup(group) },
    )
}
