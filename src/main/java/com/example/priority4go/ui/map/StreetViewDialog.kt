/*
 * Shows a full-screen Street View panorama for a list of stops, with a close header and, when
 * there are several stops, pills that move the panorama between them. StreetViewDialog sorts the
 * stops, keeps the active stop and a camera state shared with the StreetView, and routes pill taps
 * through jumpTo. jumpTo runs one coroutine at a time: fade a black veil in, move the camera, wait
 * briefly, then fade the veil out. Header and JumpPill hold no state and report taps through their
 * callbacks.
 */
package com.example.priority4go.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.google.android.gms.maps.StreetViewPanoramaOptions
import com.google.android.gms.maps.model.StreetViewSource
import com.google.maps.android.compose.streetview.StreetView
import com.google.maps.android.compose.streetview.StreetViewCameraPositionState
import com.google.maps.android.ktx.MapsExperimentalFeature

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Search radius in meters for both the opening panorama and every jump, so a stop whose exact
 * point has no imagery can still resolve to nearby outdoor imagery.
 */
const val COVERAGE_RADIUS_METERS = 80

/**
 * Full-screen Street View of the given stops. It opens at the stop of kind
 * [initial] (or the first stop), and when there is more than one stop, pills
 * along the bottom jump between them behind a brief fade to black.
 */
@OptIn(MapsExperimentalFeature::class)
@Composable
fun StreetViewDialog(
    stops: List<StreetStop>,
    initial: StreetStopKind,
    title: String,
    onDismiss: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Jobs launched here are tied to this composition, so a jump still in flight is cancelled when
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Held here (not just in the view) to drive panorama jumps from the pills.
    val cameraState = remember { StreetViewCameraPositionState() }

    // Stops in kind order.
    val ordered = remember(stops) { stops.sortedBy { it.kind } }
    // Uses the first stop of the requested kind, otherwise the first stop in sorted order. stops
    // must be non-empty, because first() throws on an empty list.
    val initialStop = ordered.firstOrNull { it.kind == initial } ?: ordered.first()
    // jumpTo sets this before the fade starts, so the white ring moves to the tapped pill straight
    // away.
    val active = remember { mutableStateOf(initialStop) }

    // Screen-wide veil alpha: settled at 0f (fully visible), 1f while jumping.
    val veil = remember { Animatable(0f) }
    // Holds the running jump so that a second tap can cancel it before it starts its own.
    val jump = remember { mutableStateOf<Job?>(null) }

    // Tapping the pill that is already active does nothing. A tap during a jump cancels that jump,
    // and the new fade starts from the veil's current alpha. For example, from 0.4 the veil still
    // takes the full 300 ms to reach 1. An uninterrupted jump lasts about 300 + 80 + 300 = 680 ms.
    fun jumpTo(stop: StreetStop) {
        if (stop == active.value) return
        haptics.tap()
        active.value = stop
        jump.value?.cancel()
        jump.value =
            scope.launch {
                // 1. Blend to black over the current panorama.
                veil.animateTo(1f, tween(JUMP_FADE_MILLIS))
                // 2. Jump while black.
                cameraState.setPosition(
                    stop.position,
                    COVERAGE_RADIUS_METERS,
                    StreetViewSource.OUTDOOR,
                )
                // 3. Let the panorama start loading before the veil lifts.
                delay(JUMP_SETTLE_MILLIS)
                // 4. Fade the new imagery back in.
                veil.animateTo(0f, tween(JUMP_FADE_MILLIS))
            }
    }

    // Back presses and outside taps reach onDismiss directly, without the haptic tap that the
    // close button gives.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                // The dialog owns the whole screen, edge to edge.
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        // Children are drawn in order, so the veil covers the panorama and the controls stay on
        // top of the veil.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // The options factory places the first panorama at initialStop. All later moves go
            // through cameraState.setPosition in jumpTo, not through this factory.
            StreetView(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraState,
                streetViewPanoramaOptionsFactory = {
                    StreetViewPanoramaOptions()
                        .position(
                            initialStop.position,
                            COVERAGE_RADIUS_METERS,
                            StreetViewSource.OUTDOOR,
                        )
                },
                isPanningGesturesEnabled = true,
                isStreetNamesEnabled = true,
                isUserNavigationEnabled = true,
                isZoomGesturesEnabled = true,
            )
            // Black veil for the jump crossfade; it is not clickable.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = veil.value)))

            // Safe-area insets so chrome clears the status bar and notch.
            Box(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .windowInsetsPadding(WindowInsets.safeGestures),
                contentAlignment = Alignment.TopStart,
            ) {
                // The close button plays a haptic tap before asking the caller to dismiss.
                Header(title, onClose = {
                    haptics.tap()
                    onDismiss()
                })
                // With a single stop there is nowhere to jump, so no pill row is drawn.
                if (ordered.size > 1) {
                    Row(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Pills follow the sorted order. Exactly the pill whose stop equals
                        // active.value gets the selected ring.
                        ordered.forEach { stop ->
                            JumpPill(stop, selected = stop == active.value) { jumpTo(stop) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a round close button and a title chip side by side. Each sits on a 55% black background so
 * it stays readable over bright imagery. A long title is kept to one line and ends with an
 * ellipsis.
 */
@Composable
private fun Header(
    title: String,
    onClose: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            MdiIcon("mdi-close-circle", size = 22.sp, tint = Color.White)
        }
        Text(
            title,
            Modifier
                .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Builds a tappable pill for one stop. A hydrant stop gets the brand red colour and a hydrant
 * icon. Every other kind gets slate and a map-marker icon. The border is always drawn and only its
 * colour changes, so selecting a pill does not change its size.
 */
@Composable
private fun JumpPill(
    stop: StreetStop,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val isHydrant = stop.kind == StreetStopKind.HYDRANT
    val bg = if (isHydrant) P4Colors.brandRed else P4Colors.slate
    Row(
        Modifier
            .height(40.dp)
            .background(bg, CircleShape)
            // A 2dp ring marks the selected stop; unselected pills get a clear one.
            .border(2.dp, if (selected) Color.White else Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MdiIcon(
            if (isHydrant) "mdi-fire-hydrant" else "mdi-map-marker",
            size = 16.sp,
            tint = Color.White,
        )
        Text(
            stop.label,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Duration of each half of the crossfade, first to black and then back to clear.
 */
private const val JUMP_FADE_MILLIS = 300
/**
 * Time spent fully black after setPosition, before the veil starts to lift.
 */
private const val JUMP_SETTLE_MILLIS = 80L
