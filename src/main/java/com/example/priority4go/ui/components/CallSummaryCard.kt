package com.example.priority4go.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.priority4go.core.model.Call
import com.example.priority4go.ui.theme.P4Colors

/**
 * The summary header of a call card: incident type, agency, when it came in, and a badge that
 * says whether the call is live and its response window open.
 */
@Composable
fun CallSummaryCard(call: Call, isLive: Boolean, responseWindowOpen: Boolean) {
    val badge = when {
        !isLive -> "ENDED"
        responseWindowOpen -> "LIVE"
        else -> "WINDOW CLOSED"
    }
    Row(
        Modifier.fillMaxWidth()
            .background(if (isLive) P4Colors.brandRed else P4Colors.slate, RoundedCornerShape(26.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(26.dp))
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MdiIcon(Mdi.FIRE_TRUCK, size = 28.sp, tint = Color.White)
        Column(Modifier.weight(1f)) {
            Text(call.incidentType, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
            call.agency?.let { Text(it, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall) }
            Text(
                listOf(P4Format.callTimestamp(call.receivedAt), P4Format.relative(call.receivedAt))
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            badge,
            Modifier.background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
        )
    }
}
