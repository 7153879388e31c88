package com.example.priority4go.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.priority4go.ui.components.MdiIcon

@Suppress("unused")
object `ComposableSingletons$ThermalUiKt` {
    /**
     * Header row with a round badge and a two-line title, centered vertically so the 44dp badge
     * lines up with the text block.
     */
    internal val `lambda$-311366911`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is 22sp, half the 44dp badge at the default font scale, and
            // Alignment.Center keeps it in the middle of the circle.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(thermalRed, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                MdiIcon(icon = "mdi-fire", tint = Color.White, textSize = 22.sp)
            }
            Column {
                Text(
                    "Thermal Detection",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle uses onSurfaceVariant so it reads as secondary to the bold title
                // above.
                Text(
                    "NASA FIRMS · VIIRS",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
