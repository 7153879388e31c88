/*
 * Renders a full-screen dialog for managing offline preplans, driven entirely by a
 * PreplanViewModel. Sync state, cached count, the last media summary and the weekly-sync flag are
 * collected as lifecycle-aware state, and each new emission recomposes the screen. Media stats are
 * loaded separately into local state by an effect. The content is three cards: counts and sizes,
 * the download action with its status lines, and the weekly-sync toggle with the cache-clear
 * action. While a sync is running, both the download row and the clear row are dimmed and cannot
 * be clicked. Small private helpers supply the shared card, label/value row and icon-plus-text
 * status line layouts.
 */
package com.example.priority4go.ui.preplan

import android.text.format.Formatter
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.priority4go.core.offline.MediaStats
import com.example.priority4go.core.offline.SyncState
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4Format
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.p4Backdrop

/**
 * Offline Preplans — sync settings. Shows the cached preplan count, the offline media stats
 * (photos, PDFs, size), the full-download button, and the last download summary including any
 * media failures, shown in the warning color.
 */
@Composable
fun PreplanSyncScreen(onDismiss: () -> Unit, viewModel: PreplanViewModel) {
    // Haptics give a light tap for navigation and toggles, and a stronger action feedback for
    // download and clear.
    val haptics = rememberHaptics()
    val context = LocalContext.current
    // Collection pauses when the lifecycle drops below STARTED, so the dialog only recomposes for
    // emissions it can show.
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    val cachedCount by viewModel.cachedCount.collectAsStateWithLifecycle()
    val lastSummary by viewModel.lastMediaSummary.collectAsStateWithLifecycle()
    val weeklySync by viewModel.weeklySync.collectAsStateWithLifecycle()
    // Media stats are reloaded whenever the media summary changes or a sync completes.
    var mediaStats by remember { mutableStateOf<MediaStats?>(null) }
    // The Boolean key changes when the state enters Done and again when it leaves it, so the
    // effect also reruns when a new sync starts. A restart cancels any unfinished load. Until the
    // first load finishes, mediaStats is null and the photo, PDF and size rows are hidden.
    LaunchedEffect(lastSummary, syncState is SyncState.Done) { mediaStats = viewModel.mediaStats() }
    // Only Syncing counts as busy; Done, Failed and any other state leave the download and clear
    // actions enabled.
    val busy = syncState is SyncState.Syncing

    // Full-screen dialog: header padded by the status bars, the list by the navigation bars.
    // Setting usePlatformDefaultWidth to false lets the content fill the screen instead of the
    // platform dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // System back goes to the same onDismiss as the close button, so both exits close the dialog
    // the same way.
    BackHandler(onBack = onDismiss)

    Column(Modifier.fillMaxSize().p4Backdrop(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(36.dp).clickable { haptics.tap(); onDismiss() }, contentAlignment = Alignment.Center) {
                MdiIcon("mdi-close", size = 22.sp, tint = MaterialTheme.colorScheme.onSurface)
            }
            Text("Offline Preplans", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }

        // Each item has a fixed key, so the three cards keep their identity across recompositions.
        LazyColumn(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "stats") {
                SyncCard {
                    StatRow("Cached preplans", cachedCount.toString())
                    // This row appears only when lastSyncAt is non-null. The value is passed to
                    // java.util.Date as milliseconds since the epoch.
                    viewModel.lastSyncAt?.let { StatRow("Last full download", P4Format.callTimestamp(java.util.Date(it))) }
                    mediaStats?.let { stats ->
                        StatRow("Photos", stats.photoCount.toString())
                        StatRow("PDFs", stats.pdfCount.toString())
                        // The byte count is turned into a locale-aware, unit-scaled string, for
                        // example megabytes for a value in the millions, rather than shown raw.
                        StatRow("Offline size", Formatter.formatFileSize(context, stats.totalBytes))
                    }
                }
            }
            item(key = "download") {
                SyncCard {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .alpha(if (busy) 0.6f else 1f)
                            .clickable(enabled = !busy) { haptics.action(); viewModel.downloadAll() }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // During a sync the row shows a spinner and the state's progress text.
                        // Every other state shows the default download label.
                        when (val s = syncState) {
                            is SyncState.Syncing -> {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Text(s.progress, style = MaterialTheme.typography.bodyMedium)
                            }
                            else -> {
                                MdiIcon("mdi-download", size = 18.sp, tint = P4Colors.slate)
                                Text("Download All Preplans", style = MaterialTheme.typography.bodyMedium, color = P4Colors.slate, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    // Status line — always visible once there's something to report, and the
                    // media-failure summary in the warning accent when anything failed.
                    when (val s = syncState) {
                        is SyncState.Done -> {
                            // Both the count and the timestamp come from the Done state itself,
                            // not from the cachedCount flow.
                            StatusLine("mdi-check-circle", "Downloaded ${s.count} preplans ${P4Format.callTimestamp(java.util.Date(s.at))}", P4Colors.fromToken("success"))
                            lastSummary?.let { summary ->
                                val hasFailures = summary.contains("unavailable")
                                StatusLine(
                                    "mdi-image-multiple", summary,
                                    if (hasFailures) P4Colors.fromToken("warning") else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        is SyncState.Failed -> StatusLine("mdi-alert", s.message, P4Colors.brandRed)
                        else -> Unit
                    }
                }
            }
            item(key = "options") {
                SyncCard {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MdiIcon("mdi-calendar-clock", size = 18.sp, tint = P4Colors.slate)
                        // Weight 1 makes the text column take the remaining width, which pushes
                        // the switch to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text("Weekly background sync", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                            Text(
                                "Downloads all preplans once a week while connected.",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The switch only shows weeklySync. After setWeeklySync is called, the
                        // switch moves when the flow emits the new value.
                        Switch(checked = weeklySync, onCheckedChange = { haptics.tap(); viewModel.setWeeklySync(it) })
                    }
                    // Like the download row, clearing is off while a download runs.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .alpha(if (busy) 0.6f else 1f)
                            .clickable(enabled = !busy) { haptics.action(); viewModel.clearCache() }
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MdiIcon("mdi-delete", size = 18.sp, tint = P4Colors.brandRed)
                        Text("Clear Offline Cache", style = MaterialTheme.typography.bodyMedium, color = P4Colors.brandRed, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
    } // Dialog
}

@Composable
private fun SyncCard(content: @Composable () -> Unit) {
    // Background and border use the same shape, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The children are stacked with 2dp gaps, and the card padding surrounds them.
        content()
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun StatusLine(icon: String, text: String, color: Color) {
    // The icon and the text get the same color, so a status line is tinted as one unit.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MdiIcon(icon, size = 15.sp, tint = color)
        Text(text, style = MaterialTheme.typography.labelMedium, color = color)
    }
}
