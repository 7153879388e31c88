/*
 * Shows station settings as a full-screen dialog driven by an AdminViewModel's settings, busy and
 * error flows. Opening the dialog triggers a refresh. Each station is drawn as a card. A picked
 * response window or chat switch becomes a copy of that StationLocation, which is passed to
 * saveStation, and the list redraws only when new settings come back through the settings flow.
 * While busy is true the list is dimmed and the card controls are disabled. The window picker
 * depends on its option labels and RESPONSE_WINDOW_OPTIONS sharing the same order, so an index can
 * be mapped back to minutes.
 */
package com.example.priority4go.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.priority4go.core.model.StationLocation
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4Haptics
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.p4Backdrop

/** Settings -> Stations. Full-screen dialog listing the stations from the admin settings,
 *  refreshed when it opens; the list is dimmed while the view model is busy. */
@Composable
fun StationSettingsScreen(
    onDismiss: () -> Unit,
    viewModel: AdminViewModel,
) {
    val haptics = rememberHaptics()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    // Settings are null until they load, and null is treated as no stations, so the empty-list
    // message shows until the first load arrives.
    val stations = settings?.stations ?: emptyList()

    // With a Unit key the refresh runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A system back press is routed to the same onDismiss used by the close button.
        BackHandler(onBack = onDismiss)
        Column(
            Modifier
                .fillMaxSize()
                .p4Backdrop(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The status-bar inset padding sits inside the surface background, so the header
            // colour extends behind the status bar while the close button and title stay below it.
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier.size(36.dp).clickable { haptics.tap(); onDismiss() },
                    contentAlignment = Alignment.Center,
                ) { MdiIcon("mdi-close", size = 22.sp, tint = MaterialTheme.colorScheme.onSurface) }
                Text("Stations", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }

            // The half alpha while busy is only visual; taps are blocked by passing busy down to
            // each card as enabled = false.
            LazyColumn(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)
                    .alpha(if (busy) 0.5f else 1f),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The error row, when present, comes first. Tapping it calls clearError, and it
                // disappears once the error flow emits null.
                error?.let { msg ->
                    item("error") { StationErrorLine(msg, onDismiss = { viewModel.clearError() }) }
                }

                item("caption") {
                    Text(
                        "This station is fixed to your roster. Toggle the others on to respond to their alerts.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                item("window-explainer") {
                    Text(
                        "Response windows are set by your chief, deputy, or captain.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 2.dp),
                    )
                }
                // The empty message is added alongside the captions, so the explanatory text still
                // shows when no stations exist.
                if (stations.isEmpty()) {
                    item("empty") {
                        Text(
                            "No stations shared by your org.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        )
                    }
                }
                // Items are keyed by station name, and LazyColumn requires distinct keys, so
                // station names must be unique within the list.
                items(stations, key = { it.station }) {
                    StationItem(it, haptics, viewModel, busy)
                }
            }
        }
    }
}

@Composable
internal fun StationErrorLine(message: String, onDismiss: () -> Unit) {
    // The whole row is the click target for dismissing the error; the trailing close icon has no
    // handler of its own.
    Row(
        Modifier.fillMaxWidth().clickable { onDismiss() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MdiIcon("mdi-alert", size = 16.sp, tint = P4Colors.brandRed)
        Text(
            message,
            color = P4Colors.brandRed,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        MdiIcon("mdi-close", size = 16.sp, tint = P4Colors.brandRed)
    }
}

/** One station: its card, saving a picked response window or chat switch through the view model. */
@Composable
private fun StationItem(station: StationLocation, haptics: P4Haptics, viewModel: AdminViewModel, busy: Boolean) {
    // The picker reports a position, not minutes. That position indexes RESPONSE_WINDOW_OPTIONS
    // directly, and its first value is saved as the minutes. For example, choosing the third label
    // passes 2, which saves RESPONSE_WINDOW_OPTIONS[2].first. Both callbacks copy the station from
    // this composition, so every other field is sent unchanged.
    StationCard(
        station = station,
        enabled = !busy,
        onResponseWindow = { index ->
            haptics.tap()
            viewModel.saveStation(station.copy(responseWindowMinutes = AdminViewModel.RESPONSE_WINDOW_OPTIONS[index].first))
        },
        onChatEnabled = { on ->
            haptics.tap()
            viewModel.saveStation(station.copy(chatEnabled = on))
        },
    )
}

/** Station card: name + address, the response-window picker and the station-chat switch. */
@Composable
internal fun StationCard(
    station: StationLocation,
    enabled: Boolean,
    onResponseWindow: (Int) -> Unit,
    onChatEnabled: (Boolean) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MdiIcon("mdi-home-city", size = 20.sp, tint = P4Colors.slate)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(station.station, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                // A blank address, including one made only of spaces, is skipped so the card holds
                // just the name.
                if (!station.address.isBlank()) {
                    Text(station.address, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // The shown label comes from the saved minutes, so it reflects the server value rather
        // than the last tap until a save returns.
        val windowLabel = AdminViewModel.responseWindowLabel(station.responseWindowMinutes)
        // Options are the second values of RESPONSE_WINDOW_OPTIONS in their original order. This
        // keeps each menu position aligned with the pair whose minutes StationItem saves.
        StationPickerRow(
            label = "Response Window",
            value = windowLabel,
            options = AdminViewModel.RESPONSE_WINDOW_OPTIONS.map { it.second },
            enabled = enabled,
            onSelect = onResponseWindow,
        )

        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MdiIcon("mdi-message-text", size = 18.sp, tint = MaterialTheme.colorScheme.onSurface)
            Text("Station Chat", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The switch has no local state: its checked value changes only when updated settings
            // arrive with the new chatEnabled.
            Switch(checked = station.chatEnabled, onCheckedChange = onChatEnabled, enabled = enabled)
        }
    }
}

@Composable
private fun StationPickerRow(
    label: String,
    value: String,
    options: List<String>,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // Open/closed state is remembered per picker row, so each card's menu opens and closes
    // independently.
    var expanded by remember { mutableStateOf(false) }
    // The Box wraps both the row and the menu so the DropdownMenu anchors to this row's position.
    Box(contentAlignment = Alignment.TopStart) {
        // When disabled, the row ignores taps and the menu cannot be opened while the view model
        // is busy.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = enabled) { expanded = true }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MdiIcon("mdi-clock-check", size = 18.sp, tint = MaterialTheme.colorScheme.onSurface)
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text(value, color = P4Colors.brandRed, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            MdiIcon("mdi-arrow-down", size = 16.sp, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its index. Dismissing by tapping outside
            // only closes the menu and selects nothing.
            options.forEachIndexed { idx, opt ->
                DropdownMenuItem(text = { Text(opt) }, onClick = { expanded = false; onSelect(idx) })
            }
        }
    }
}
