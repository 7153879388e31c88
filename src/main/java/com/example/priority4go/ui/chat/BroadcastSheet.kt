/*
 * Shows a modal bottom sheet for writing a broadcast message and picking target stations. All
 * state comes from the view model's broadcast flow. The composable keeps no local state: it loads
 * that state once on entry and sends every edit, chip toggle and send back to the view model. The
 * Send button is enabled by state.canSend, and any error from the view model appears at the bottom
 * of the sheet.
 */
package com.example.priority4go.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/** "Broadcast" composer — a message plus target stations; sending hands [onDismiss] to the view model. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BroadcastSheet(viewModel: ChatViewModel, onDismiss: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each new broadcast state
    // recomposes the whole sheet.
    val state by viewModel.broadcast.collectAsStateWithLifecycle()
    val haptics = rememberHaptics()
    // The Unit key runs this once when the sheet enters composition, not on recomposition, so each
    // fresh opening of the sheet calls loadBroadcast again.
    LaunchedEffect(Unit) { viewModel.loadBroadcast() }

    // Swiping the sheet away or tapping the scrim calls the same onDismiss as Cancel.
    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MdiIcon("mdi-bullhorn", tint = P4Colors.brandRed, size = 20.sp)
                Spacer(Modifier.padding(horizontal = 4.dp))
                Text("Broadcast", style = MaterialTheme.typography.titleMedium)
                // The weighted spacer takes all the free width, which pushes Cancel and Send to
                // the trailing edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // The click itself does not close the sheet. onDismiss is passed along, so the
                // sheet closes only when the view model invokes it, for example after a send
                // succeeds.
                TextButton(onClick = { haptics.action(); viewModel.sendBroadcast(onDismiss) }, enabled = state.canSend) {
                    // The text colour follows the same canSend flag as enabled, so a disabled Send
                    // button shows grey instead of brand red.
                    Text("Send", color = if (state.canSend) P4Colors.brandRed else Color.Gray, fontWeight = FontWeight.SemiBold)
                }
            }
            Text("Goes to every chat-eligible member at the stations you pick.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // Message.
            BasicTextField(
                value = state.message, onValueChange = viewModel::setBroadcastMessage,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.merge(MaterialTheme.typography.bodyMedium).copy(color = MaterialTheme.colorScheme.onSurface),
                maxLines = 10, cursorBrush = SolidColor(P4Colors.slate),
                decorationBox = { inner -> Box(
                    Modifier.fillMaxWidth().heightIn(min = 110.dp)
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest, RoundedCornerShape(14.dp)).padding(14.dp),
                ) { if (state.message.isEmpty()) Text("Message", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); inner() } },
            )

            // Target station chips.
            if (state.showsStationPicker) {
                // This heading and the chips below it render only when showsStationPicker is true.
                Text("Stations", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips are built from allowedStations, and a chip is on when its name is in
                    // selectedStations. A selected name missing from allowedStations therefore
                    // gets no chip.
                    for (station in state.allowedStations) {
                        val on = station in state.selectedStations
                        // The background and clickable modifiers come before padding, so the whole
                        // padded pill is both coloured and tappable. Each tap toggles that station
                        // in the view model.
                        Text(
                            station,
                            color = if (on) Color.White else P4Colors.slate,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.background(if (on) P4Colors.slate else MaterialTheme.colorScheme.surfaceContainerHighest, CircleShape)
                                .clickable { haptics.tap(); viewModel.toggleBroadcastStation(station) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }

            // The error text appears only while state.error is non-null.
            state.error?.let { Text(it, color = P4Colors.brandRed, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
