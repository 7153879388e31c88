package com.example.priority4go.ui.crew

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.model.ResponderEntry
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4Format
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/**
 * The Crew tab: who has responded to the selected call, each with their response in its colour
 * and their ETA to the station or the scene, and the way into the crew availability roster.
 */
@Composable
fun CrewScreen(onOpenAvailability: () -> Unit, modifier: Modifier = Modifier, viewModel: CallsViewModel = viewModel()) {
    val haptics = rememberHaptics()
    val payload by viewModel.payload.collectAsStateWithLifecycle()
    val selectedCallId by viewModel.selectedCallId.collectAsStateWithLifecycle()
    val responsesByCall by viewModel.responsesByCall.collectAsStateWithLifecycle()
    val nameByFFNo by viewModel.nameByFFNo.collectAsStateWithLifecycle()
    // Before anything is picked the poller files responses under the payload's own call.
    val callId = selectedCallId ?: payload?.call?.id
    val responders = callId?.let { responsesByCall[it] }.orEmpty()

    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "availability") {
            Row(modifier = Modifier.fillMaxWidth().background(P4Colors.slate, RoundedCornerShape(16.dp)).clickable { haptics.tap(); onOpenAvailability() }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MdiIcon("mdi-clock-check", size = 18.sp, tint = Color.White)
                Text("Crew availability", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                MdiIcon("mdi-chevron-right", size = 16.sp, tint = Color.White)
            }
        }
        if (responders.isEmpty()) item(key = "empty") {
            Text(if (callId == null) "No active call." else "No responses yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp))
        } else {
            item(key = "count") { Text("${responders.size} responded", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp)) }
            items(responders, key = { it.ffNo }) { ResponderRow(it, nameByFFNo[it.ffNo] ?: it.name ?: "FF# ${it.ffNo}") }
        }
    }
}

@Composable
private fun ResponderRow(entry: ResponderEntry, name: String) {
    val color = P4Colors.fromToken(entry.colorName)
    val shape = RoundedCornerShape(16.dp)
    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest, shape).border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            Text(entry.label, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
        // An ETA is only reported for responses that track GPS, towards the station or the scene.
        entry.etaSeconds?.let { eta ->
            Row(modifier = Modifier.background(color.copy(alpha = 0.15f), CircleShape).padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MdiIcon(if (entry.isToStation) "mdi-home-city" else "mdi-fire-truck", size = 14.sp, tint = color)
                Text(P4Format.eta(eta), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
