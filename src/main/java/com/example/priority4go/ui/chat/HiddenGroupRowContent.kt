package com.example.priority4go.ui.chat

import androidx.compose.runtime.Composable
import com.example.priority4go.core.model.ChatGroup

@Composable
private fun HiddenGroupRow(
    group: ChatGroup,
    onUnhideGroup: (ChatGroup) -> Unit,
) {
    // Group rows always get a subtitle, unlike user rows without a station.
    HiddenRow(
        title = group.name,
        subtitle = "${group.memberCount} members",
        onUnhide = { onUnhideGroup(group) },
    )
}
