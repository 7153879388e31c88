/*
 * Map layer and controls for satellite thermal detections around a call location. A ThermalUiState
 * becomes a one-line status through statusText, which ThermalStatusCapsule shows.
 * ThermalToggleButton reports taps to its caller. ThermalOverlay draws each ThermalDetection on
 * the map and passes a tapped one back through onDetectionTap, which callers can use to open
 * ThermalDetectionSheet for that detection. None of these functions hold any shared state;
 * visibility, the selected detection and the status all come from the caller.
 */
package com.example.priority4go.ui.map

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.priority4go.core.map.FirmsService
import com.example.priority4go.core.map.ThermalDetection
import com.example.priority4go.core.map.ThermalUiState
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4CompactSheet
import com.example.priority4go.ui.components.P4Format
import com.example.priority4go.ui.components.P4SheetCard
import com.example.priority4go.ui.components.P4SheetRow
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberUpdatedMarkerState
import java.util.Locale

/**
 * ThermalRed colors the footprint circles and the flame glyph, and ThermalOrange is the toggle's
 * "on" background.
 */
val ThermalRed = Color(0xFFFF2D20)
val ThermalOrange = Color(0xFFFF9500)

/**
 * The when picks the first true branch, so loading wins over failed and failed wins over any
 * detections. With 3 detections and a closest distance, the text is "3 thermal detections ·
 * closest …", plus "· newest …" when one is present. The count is pluralised only when it differs
 * from 1. The closest and newest parts are skipped when closestMeters or every acquiredAt is null.
 * The newest time is the first non-null acquiredAt in list order. Passing now pins the relative
 * time, for example in tests.
 */
fun ThermalUiState.statusText(
    imperial: Boolean,
    now: Long = System.currentTimeMillis(),
): String =
    when {
        loading -> "Checking NASA FIRMS..."
        failed -> "NASA FIRMS unavailable"
        detections.isNotEmpty() ->
            buildString {
                append("${detections.size} thermal detection${if (detections.size == 1) "" else "s"}")
                closestMeters?.let { append(" · closest ${P4Format.distance(it, imperial)}") }
                detections.firstNotNullOfOrNull { it.acquiredAt }?.let {
                    append(" · newest ${P4Format.relative(it, now)}")
                }
            }
        else -> "No thermal detections · 10 km · 24 h"
    }

/**
 * The status is kept to one line and ellipsized, so a long detection summary is cut off rather
 * than growing the capsule's height.
 */
@Composable
fun ThermalStatusCapsule(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .background(
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                    CircleShape,
                )
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MdiIcon("mdi-access-point", tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 13.sp)
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * The background fades over 250 ms between orange (on) and slate (off). The accessibility label
 * names the action that a tap will perform.
 */
@Composable
fun ThermalToggleButton(
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    val background by animateColorAsState(
        targetValue = if (on) ThermalOrange else P4Colors.slate,
        animationSpec = tween(250),
        label = "thermalButton",
    )
    Box(
        modifier =
            modifier
                .width(56.dp)
                .height(44.dp)
                .background(background, CircleShape)
                .clickable {
                    // The haptic tap fires before the callback, so the feedback still happens if
                    // the callback recomposes or removes this button.
                    haptics.tap()
                    onClick()
                }
                .semantics {
                    contentDescription = if (on) "Hide thermal layer" else "Show thermal layer"
                },
        contentAlignment = Alignment.Center,
    ) {
        MdiIcon("mdi-sun-thermometer", tint = Color.White, size = 20.sp)
    }
}

@Composable
fun ThermalOverlay(
    detections: List<ThermalDetection>,
    onDetectionTap: (ThermalDetection) -> Unit,
) {
    val flame = rememberGlyphMarker("mdi-fire", ThermalRed, 22)
    // Circle takes its stroke width in pixels, so 2 dp is converted with the current density (2.0
    // px at density 1, 6.0 px at density 3).
    val strokePx = with(LocalDensity.current) { 2.dp.toPx() }
    detections.forEach { detection ->
        key(detection.id) {
            val position = LatLng(detection.latitude, detection.longitude)
            // The radius is the fixed footprint constant, not a measured fire extent. Every
            // detection gets a circle of the same size.
            Circle(
                center = position,
                radius = FirmsService.FOOTPRINT_RADIUS_METERS,
                fillColor = ThermalRed.copy(alpha = 0.35f),
                strokeColor = ThermalRed.copy(alpha = 0.9f),
                strokeWidth = strokePx,
            )
            // rememberUpdatedMarkerState moves an existing marker if a detection with the same id
            // comes back with new coordinates.
            val state = rememberUpdatedMarkerState(position = position)
            // The marker is anchored at its center so the flame sits on the circle's center.
            // Returning true consumes the click, which stops the map's default camera move and
            // info window.
            Marker(
                state = state,
                anchor = Offset(0.5f, 0.5f),
                zIndex = 0.5f,
                icon = flame,
                onClick = {
                    onDetectionTap(detection)
                    true
                },
            )
        }
    }
}

/**
 * The sheet has a fixed height of 430 dp. Its distance row is measured from the call coordinates
 * passed in, not from the device location. Confidence, power, brightness and detected time may be
 * null and are passed to P4SheetRow as they are.
 */
@Composable
fun ThermalDetectionSheet(
    detection: ThermalDetection,
    callLatitude: Double,
    callLongitude: Double,
    imperial: Boolean,
    onDismiss: () -> Unit,
) {
    P4CompactSheet(height = DetectionSheetHeight, onDismiss = onDismiss) {
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            P4SheetCard {
                Text(
                    "Thermal Detection",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "NASA FIRMS VIIRS",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            P4SheetCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    P4SheetRow("Satellite", detection.satellite)
                    P4SheetRow("Detected", detectedLabel(detection))
                    P4SheetRow("Confidence", detection.confidence)
                    P4SheetRow(
                        "Fire Radiative Power",
                        detection.frpMegawatts?.let { String.format(Locale.US, "%.1f MW", it) },
                    )
                    P4SheetRow(
                        "Brightness",
                        detection.brightnessKelvin?.let {
                            String.format(Locale.US, "%.1f K", it)
                        },
                    )
                    P4SheetRow(
                        "Distance from call",
                        P4Format.distance(
                            detection.distanceFrom(callLatitude, callLongitude),
                            imperial,
                        ),
                    )
                    P4SheetRow("Pass", if (detection.isDay) "Day" else "Night")
                }
            }
            Text(
                "VIIRS ~375 m detection - an approximate hotspot area, not a fire boundary or live imagery.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
        }
    }
}

/**
 * This returns null when the acquisition time is missing. Otherwise it joins the absolute
 * timestamp and a relative age measured against P4Format's default current time.
 */
private fun detectedLabel(detection: ThermalDetection): String? =
    detection.acquiredAt?.let { "${P4Format.callTimestamp(it)} · ${P4Format.relative(it)}" }

private val DetectionSheetHeight = 430.dp
