package com.example.priority4go.ui.map

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.map.StreetViewCoverage
import com.example.priority4go.core.map.ThermalDetection
import com.example.priority4go.core.model.Call
import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.core.model.nearestTo
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.calls.PreplanBanner
import com.example.priority4go.ui.calls.PreplanBannerView
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4CompactSheet
import com.example.priority4go.ui.components.P4Format
import com.example.priority4go.ui.components.P4SheetCard
import com.example.priority4go.ui.components.P4SheetRow
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.components.rememberImperialUnits
import com.example.priority4go.ui.theme.P4Colors
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import java.util.Locale
import kotlinx.coroutines.launch

private const val CALL_ZOOM = 17f
private const val CALL_PIN_DP = 36
private const val HYDRANT_PIN_DP = 26

/**
 * The Map tab: the selected call on a Google map with the hydrants within
 * [MapViewModel.HYDRANT_RADIUS_METERS], the preplan banner, the thermal layer and Street View of
 * the call and hydrant stops. The hydrants are also listed under the map, so their details open
 * with or without map tiles.
 */
@Composable
fun MapScreen(
    onOpenPreplans: () -> Unit,
    onOpenPreplan: (surveyId: Int) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CallsViewModel = viewModel(),
    mapViewModel: MapViewModel = viewModel(),
) {
    val payload by viewModel.payload.collectAsStateWithLifecycle()
    val selectedCallId by viewModel.selectedCallId.collectAsStateWithLifecycle()
    // The poller's selection with its fallbacks, re-read whenever the payload or selection moves.
    val call = remember(payload, selectedCallId) { viewModel.poller.selectedCall }

    LaunchedEffect(call) {
        mapViewModel.load(call)
        mapViewModel.onCallSelected(call)
    }

    val lat = call?.latitude
    val lng = call?.longitude
    if (call == null || lat == null || lng == null) {
        Column(
            modifier = modifier.fillMaxSize().padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MdiIcon("mdi-map-outline", size = 52.sp, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "No Call Location",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "The map centres on the selected call once it has coordinates.",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    val haptics = rememberHaptics()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val imperial = rememberImperialUnits()
    val state by mapViewModel.state.collectAsStateWithLifecycle()
    val thermal by mapViewModel.thermal.collectAsStateWithLifecycle()

    var openHydrant by remember(call.id) { mutableStateOf<Hydrant?>(null) }
    var openDetection by remember(call.id) { mutableStateOf<ThermalDetection?>(null) }
    var streetView by remember(call.id) { mutableStateOf<StreetViewRequest?>(null) }
    // The toggle shows once a non-empty probe offers it or the layer is on for this call (a
    // carried-over toggle) and stays, so a layer switched off can be switched back on.
    var thermalOffered by remember(call.id) { mutableStateOf(false) }
    LaunchedEffect(call.id, thermal) { if (thermal.enabled || thermal.detections.isNotEmpty()) thermalOffered = true }

    val callImagery by produceState(false, lat, lng) {
        value = StreetViewCoverage.hasImagery(context, lat, lng, COVERAGE_RADIUS_METERS)
    }
    fun openStreetView(hydrant: Hydrant?, initial: StreetStopKind) {
        haptics.tap()
        scope.launch {
            val stops = streetStops(context, lat, lng, hydrant)
            if (stops.isNotEmpty()) streetView = StreetViewRequest(stops, initial)
        }
    }

    fun distanceOf(hydrant: Hydrant) = hydrant.metersFrom(lat, lng)?.let { P4Format.distance(it, imperial) }

    val target = LatLng(lat, lng)
    val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(target, CALL_ZOOM) }
    LaunchedEffect(target) { camera.position = CameraPosition.fromLatLngZoom(target, CALL_ZOOM) }

    Box(modifier = modifier.fillMaxSize()) {
        GoogleMap(modifier = Modifier.fillMaxSize(), cameraPositionState = camera) {
            CallPin(target)
            val inService = rememberGlyphMarker("mdi-fire-hydrant", P4Colors.brandRed, HYDRANT_PIN_DP)
            val outOfService = rememberGlyphMarker("mdi-fire-hydrant-off", P4Colors.slate, HYDRANT_PIN_DP)
            state.hydrants.forEach { hydrant ->
                val hLat = hydrant.latitude
                val hLng = hydrant.longitude
                if (hydrant.hasCoordinates && hLat != null && hLng != null) {
                    key(hydrant.id) {
                        Marker(
                            state = rememberUpdatedMarkerState(position = LatLng(hLat, hLng)),
                            anchor = Offset(0.5f, 0.5f),
                            icon = if (hydrant.inService) inService else outOfService,
                            title = hydrant.displayName,
                            onClick = {
                                openHydrant = hydrant
                                true
                            },
                        )
                    }
                }
            }
            if (thermal.loaded) ThermalOverlay(thermal.detections, onDetectionTap = { openDetection = it })
        }

        Column(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.banner?.let { banner ->
                PreplanBannerView(banner) {
                    haptics.action()
                    when (banner) {
                        is PreplanBanner.Direct -> onOpenPreplan(banner.surveyId)
                        is PreplanBanner.Nearby -> onOpenPreplans()
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The capsule may take all the width the toggle leaves, from the start of the row.
                if (thermal.enabled) {
                    Box(Modifier.weight(1f)) { ThermalStatusCapsule(thermal.statusText(imperial)) }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                if (thermalOffered) ThermalToggleButton(on = thermal.enabled, onClick = mapViewModel::toggleThermal)
            }
        }

        CallPanel(
            call = call,
            distanceOf = ::distanceOf,
            state = state,
            imperial = imperial,
            streetViewOffered = callImagery,
            onStreetView = { openStreetView(state.hydrants.nearestTo(lat, lng), StreetStopKind.CALL) },
            onHydrant = {
                haptics.tap()
                openHydrant = it
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    openHydrant?.let { hydrant ->
        HydrantSheet(
            hydrant = hydrant,
            distance = distanceOf(hydrant),
            onStreetView = { openStreetView(hydrant, StreetStopKind.HYDRANT) },
            onDismiss = { openHydrant = null },
        )
    }
    openDetection?.let {
        ThermalDetectionSheet(it, lat, lng, imperial, onDismiss = { openDetection = null })
    }
    streetView?.let {
        StreetViewDialog(it.stops, it.initial, title = call.address, onDismiss = { streetView = null })
    }
}

/** The call stop and [hydrant]'s stop, each only where Street View has imagery. */
private suspend fun streetStops(context: Context, lat: Double, lng: Double, hydrant: Hydrant?): List<StreetStop> {
    val stops = mutableListOf<StreetStop>()
    if (StreetViewCoverage.hasImagery(context, lat, lng, COVERAGE_RADIUS_METERS)) {
        stops += StreetStop(StreetStopKind.CALL, LatLng(lat, lng), "Call")
    }
    val hLat = hydrant?.latitude
    val hLng = hydrant?.longitude
    if (hydrant != null && hydrant.hasCoordinates && hLat != null && hLng != null &&
        StreetViewCoverage.hasImagery(context, hLat, hLng, COVERAGE_RADIUS_METERS)
    ) {
        stops += StreetStop(StreetStopKind.HYDRANT, LatLng(hLat, hLng), hydrant.displayName)
    }
    return stops
}

/** The call's pin with its pulse ring cycling through the pre-rendered frames. */
@Composable
private fun CallPin(position: LatLng) {
    val pin = rememberGlyphMarker("mdi-map-marker", P4Colors.slate, CALL_PIN_DP)
    val ring = rememberPulseRingFrames(P4Colors.brandRed, CALL_PIN_DP)
    val frame by rememberInfiniteTransition(label = "pulse").animateValue(
        initialValue = 0,
        targetValue = MapMarkers.RING_FRAMES,
        typeConverter = Int.VectorConverter,
        animationSpec = infiniteRepeatable(tween(MapMarkers.RING_CYCLE_MILLIS.toInt(), easing = LinearEasing)),
        label = "pulseFrame",
    )
    Marker(
        state = rememberUpdatedMarkerState(position = position),
        anchor = Offset(0.5f, 0.5f),
        icon = ring[frame % ring.size],
        zIndex = 0.8f,
        onClick = { true },
    )
    Marker(
        state = rememberUpdatedMarkerState(position = position),
        anchor = Offset(0.5f, 0.5f),
        icon = pin,
        zIndex = 1f,
        onClick = { true },
    )
}

/** The call's incident and address, Street View, and the hydrants around it with the nearest distance. */
@Composable
private fun CallPanel(
    call: Call,
    distanceOf: (Hydrant) -> String?,
    state: MapUiState,
    imperial: Boolean,
    streetViewOffered: Boolean,
    onStreetView: () -> Unit,
    onHydrant: (Hydrant) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(26.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(call.incidentType, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    call.address,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (streetViewOffered) StreetViewButton(onStreetView)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MdiIcon("mdi-fire-hydrant", size = 16.sp, tint = P4Colors.brandRed)
            val summary = when {
                state.loading -> "Finding hydrants…"
                state.hydrantsFailed -> "Hydrants unavailable"
                state.hydrants.isEmpty() -> "No hydrants within ${MapViewModel.HYDRANT_RADIUS_METERS} m"
                else -> buildString {
                    append("${state.hydrants.size} hydrant${if (state.hydrants.size == 1) "" else "s"}")
                    state.nearestMeters?.let { append(" · nearest ${P4Format.distance(it, imperial)}") }
                }
            }
            Text(summary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (state.loading) CircularProgressIndicator(Modifier.size(16.dp), color = P4Colors.brandRed, strokeWidth = 2.dp)
        }
        if (state.hydrants.isNotEmpty()) {
            LazyColumn(Modifier.heightIn(max = 150.dp)) {
                items(state.hydrants, key = { it.id }) { hydrant ->
                    HydrantRow(hydrant, distanceOf(hydrant)) { onHydrant(hydrant) }
                }
            }
        }
    }
}

@Composable
private fun HydrantRow(hydrant: Hydrant, distance: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MdiIcon(
            if (hydrant.inService) "mdi-fire-hydrant" else "mdi-fire-hydrant-off",
            size = 18.sp,
            tint = if (hydrant.inService) P4Colors.brandRed else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(Modifier.weight(1f)) {
            Text(hydrant.displayName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            val sub = listOfNotNull(hydrant.address, "Out of service".takeUnless { hydrant.inService })
            if (sub.isNotEmpty()) {
                Text(
                    sub.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        distance?.let {
            Text(it, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun StreetViewButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .background(P4Colors.slate, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MdiIcon("mdi-binoculars", size = 16.sp, tint = Color.White)
        Text("Street View", color = Color.White, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HydrantSheet(
    hydrant: Hydrant,
    distance: String?,
    onStreetView: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val hLat = hydrant.latitude
    val hLng = hydrant.longitude
    val imagery by produceState(false, hydrant) {
        value = hydrant.hasCoordinates && hLat != null && hLng != null &&
            StreetViewCoverage.hasImagery(context, hLat, hLng, COVERAGE_RADIUS_METERS)
    }
    fun psi(value: Double?) = value?.let { String.format(Locale.US, "%.0f psi", it) }
    P4CompactSheet(height = HydrantSheetHeight, onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            P4SheetCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(hydrant.displayName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
                        listOfNotNull(hydrant.address, hydrant.municipality).takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it.joinToString(", "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    if (imagery) StreetViewButton(onStreetView)
                }
            }
            P4SheetCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    P4SheetRow("Status", if (hydrant.inService) "In service" else "Out of service")
                    P4SheetRow("Operational", hydrant.operationalStatus)
                    P4SheetRow("Condition", hydrant.physicalCondition)
                    P4SheetRow("Static pressure", psi(hydrant.staticPressurePsi))
                    P4SheetRow("Residual pressure", psi(hydrant.residualPressurePsi))
                    P4SheetRow("Flow pressure", psi(hydrant.flowPressurePsi))
                    P4SheetRow("Inspected", hydrant.inspectionDate)
                    P4SheetRow("Distance from call", distance)
                }
            }
            hydrant.comments?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 22.dp),
                )
            }
        }
    }
}

private val HydrantSheetHeight = 500.dp
