package com.example.priority4go.ui.crew

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.model.CrewAvailabilityEntry
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/**
 * The crew availability roster for [callId] (or for now), narrowed by the All / Available /
 * Not available segments, with the way into My Schedule.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvailabilityScreen(callId: Int?, onBack: () -> Unit, onOpenMySchedule: () -> Unit, modifier: Modifier = Modifier, viewModel: AvailabilityViewModel = viewModel()) {
    val haptics = rememberHaptics()
    val state by viewModel.roster.collectAsStateWithLifecycle()

    // Keyed on the call, so the roster reloads when another call is selected.
    LaunchedEffect(callId) { viewModel.load(callId) }

    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Crew availability", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) },
            navigationIcon = { TextButton(onClick = { haptics.tap(); onBack() }) { MdiIcon("mdi-close", size = 22.sp, tint = P4Colors.slate) } },
            actions = {
                TextButton(onClick = { haptics.tap(); onOpenMySchedule() }) {
                    MdiIcon("mdi-calendar-clock", size = 18.sp, tint = P4Colors.slate)
                    Text("My Schedule", color = P4Colors.slate, modifier = Modifier.padding(start = 6.dp))
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )

        LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only a selected call has a time of its own; without one the roster is always now.
            if (callId != null) item(key = "when") {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    listOf(false to "At call time", true to "Now").forEachIndexed { i, (value, text) ->
                        SegmentedButton(selected = state.showNow == value, onClick = { haptics.tap(); viewModel.setShowNow(value) }, shape = SegmentedButtonDefaults.itemShape(i, 2)) { Text(text) }
                    }
                }
            }
            item(key = "filter") {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    AvailabilityFilter.entries.forEachIndexed { i, filter ->
                        val count = when (filter) {
                            AvailabilityFilter.ALL -> state.crew.size
                            AvailabilityFilter.AVAILABLE -> state.availableCount
                            AvailabilityFilter.UNAVAILABLE -> state.crew.size - state.availableCount
                        }
                        SegmentedButton(selected = state.filter == filter, onClick = { haptics.tap(); viewModel.setFilter(filter) }, shape = SegmentedButtonDefaults.itemShape(i, AvailabilityFilter.entries.size), icon = {}) {
                            // The count sits under the label so that "Not available" keeps its width.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(filter.label, maxLines = 1)
                                Text("$count", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            state.atLabel?.let { at -> item(key = "at") { Text(at, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            if (!state.loaded) item(key = "loading") { CircularProgressIndicator(modifier = Modifier.padding(24.dp).size(22.dp), strokeWidth = 2.dp) }
            else if (state.filtered.isEmpty() && state.error == null) item(key = "empty") { Text("No crew to show.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else items(state.filtered, key = { it.ffNo }) { CrewRow(it) }
            state.error?.let { msg -> item(key = "error") { ErrorNote(msg) } }
        }
    }
}

@Composable
private fun CrewRow(entry: CrewAvailabilityEntry) {
    val color = if (entry.isAvailable) P4Colors.fromToken("success") else P4Colors.brandRed
    val shape = RoundedCornerShape(14.dp)
    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest, shape).border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(entry.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            entry.station?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            entry.label?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Text(
            if (entry.isAvailable) AvailabilityFilter.AVAILABLE.label else AvailabilityFilter.UNAVAILABLE.label,
            color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.background(color.copy(alpha = 0.15f), CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

/** An inline error line for the crew screens. */
@Composable
internal fun ErrorNote(message: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MdiIcon("mdi-alert", size = 16.sp, tint = P4Colors.brandRed)
        Text(message, color = P4Colors.brandRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}
