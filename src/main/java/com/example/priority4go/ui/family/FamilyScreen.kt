/*
 * Renders the read-only family view: a slim top bar with an appearance picker and sign-out, then a
 * status card whose title switches between "Responding" and "Standing By", and a card of recent
 * response times. FamilyScreen collects the view model's state, runs a poll loop tied to the
 * STARTED lifecycle, and registers for push. It also keeps a local clock that ticks every 30
 * seconds, so `isResponding` and the relative subtitle are recomputed even when no new data
 * arrives. StatusCard drives two endless animations from one transition: a reversing breath that
 * sets the glow's alpha, and a linear 0–360 sweep that rimLight turns into a rotating gradient on
 * the card's rim. familySubtitle and familyTimeLabel turn status data into text.
 */
package com.example.priority4go.ui.family

import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.SweepGradient
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.R
import com.example.priority4go.core.family.FamilyPush
import com.example.priority4go.core.family.FamilyStatus
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Date
import com.example.priority4go.core.prefs.Appearance
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.P4Format
import com.example.priority4go.ui.components.rememberAppPreferences
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.Priority4GoTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Slow breathing period of the logo's glow, in milliseconds. */
private const val BREATH_MILLIS = 5_000

/** One full sweep of the beacon's rim light around the card. */
private const val SWEEP_MILLIS = 9_000

/** Muted standby color. */
private val StandbyGrey = Color(0xFF9AA3AF)

/** Milliseconds between while-open staleness re-evaluations. */
private const val STALENESS_TICK_MS = 30_000L

// The minimal family read-only viewer. Status gets the hero treatment: the
// logo breathes inside a card whose rim keeps a slow beacon sweep turning.
@Composable
fun FamilyScreen(
    onSignOut: () -> Unit,
    onSessionLost: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: FamilyViewModel = viewModel(),
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Poll the feed only while the screen is visible: the
    // repeatOnLifecycle(STARTED) scope cancels the collection when the app
    // backgrounds and restarts it fresh on return. rememberUpdatedState keeps
    // the session-lost callback from being a restart key.
    val currentOnSessionLost = rememberUpdatedState(onSessionLost)
    // Keyed on the view model and the lifecycle, so if either one changes, the running effect is
    // cancelled and started again with the new one.
    LaunchedEffect(viewModel, lifecycle) {
        // Each return to STARTED starts a new poll loop. It does not resume the previous one.
        // A lost session ends the loop and goes back to sign-in.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Passes the State holder rather than its value, so the loop invokes whichever
            // session-lost callback is current when it fires.
            viewModel.pollForSessionLoss(context, currentOnSessionLost)
        }
    }

    // Register this device for push once per screen entry.
    LaunchedEffect(Unit) {
        FamilyPush.register(context, P4Client.get(context))
    }

    // "Now" updates once per 30s while the screen is open, so the responding
    // state is re-evaluated even without new data.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        // This loop has no exit of its own. It stops only when produceState's coroutine is
        // cancelled as the screen leaves composition. The first value is the time of first
        // composition, so the first refresh comes 30 seconds later.
        while (true) {
            delay(STALENESS_TICK_MS)
            value = System.currentTimeMillis()
        }
    }
    val status = state.status
    // A null status counts as not responding: `null == true` is false, so the card falls back to
    // "Standing By" before any status exists.
    val responding = status?.isResponding(now) == true

    // Both system-bar insets are applied to the outer column, so the top bar sits below the status
    // bar and the scroll area ends above the navigation bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sign-out fires the haptic, clears the push state through FamilyPush, and only then hands
        // control to the caller's callback.
        TopBar(
            onSignOut = {
                haptics.action()
                FamilyPush.clear(context)
                onSignOut()
            },
        )
        // weight(1f) gives this column the height left under the top bar. That bounded height is
        // what lets verticalScroll scroll instead of growing without limit.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when {
                // The spinner shows only while neither a load nor a failure has been reported. An
                // unreachable server with nothing loaded skips it: status is then typically null,
                // so the card reads "Standing By", familySubtitle(null, false, now) returns null,
                // and the warning line appears below.
                !state.loaded && !state.unreachable -> {
                    // The first read has not come back yet.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 80.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = P4Colors.familyCyan)
                    }
                }

                else -> {
                    StatusCard(
                        responding = responding,
                        title = if (responding) "Responding" else "Standing By",
                        subtitle = familySubtitle(status, state.loaded, now),
                    )
                    // Family deserves to know when the reading itself is stale.
                    if (state.unreachable) {
                        Text(
                            text = "Can't reach the server right now.",
                            modifier = Modifier.fillMaxWidth(),
                            color = P4Colors.fromToken("warning"),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // A null status or a null history both give an empty list, and an empty list
                    // hides the recent-responses card entirely.
                    val recent = status?.history.orEmpty()
                    if (recent.isNotEmpty()) {
                        RecentResponses(recent)
                    }
                }
            }
        }
    }
}

// Below the status line: last-response recency when known, else the honest
// quiet-day line. Nothing at all while the read is still in flight.
fun familySubtitle(status: FamilyStatus?, loaded: Boolean, now: Long): String? {
    val lastResponse = status?.lastResponse
    // Branch order matters here. A known lastResponse wins even if loaded is false. With no
    // lastResponse, a loaded read gives the quiet-day line. With neither, the result is null, and
    // StatusCard then draws no subtitle and no spacer.
    return when {
        lastResponse != null -> "Last response ${P4Format.relative(lastResponse, now)}"
        loaded -> "No responses in the last 24 hours"
        else -> null
    }
}

// Family's own slim top bar: an appearance picker and a discreet sign-out.
// Picking writes straight to preferences.
@Composable
private fun TopBar(onSignOut: () -> Unit) {
    val prefs = rememberAppPreferences()
    val appearance by prefs.appearance.collectAsStateWithLifecycle()
    // The open/closed flag lives only in composition, so the menu starts closed each time the top
    // bar enters the screen.
    var expanded by remember { mutableStateOf(false) }
    val haptics = rememberHaptics()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box anchors the DropdownMenu to the clickable label, so the menu opens at the
        // label's position.
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        haptics.tap()
                        expanded = true
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = appearanceLabel(appearance),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                MdiIcon(
                    name = "mdi-arrow-down",
                    size = 14.sp,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // One menu item per Appearance entry, in declaration order. Each item uses the
                // same label mapping as the closed picker.
                for (a in Appearance.entries) {
                    DropdownMenuItem(
                        text = { Text(appearanceLabel(a)) },
                        onClick = {
                            expanded = false
                            prefs.setAppearance(a, false)
                        },
                    )
                }
            }
        }
        // The weighted spacer takes all the free width, which pushes sign-out to the far end of
        // the row.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onSignOut) {
            Text(
                text = "Sign out",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * SYSTEM is shown as "Auto", and every other entry shows its own label.
 */
private fun appearanceLabel(appearance: Appearance): String =
    if (appearance == Appearance.SYSTEM) "Auto" else appearance.label

// The beacon centerpiece: the P4 logo breathes inside a card whose rim keeps a
// slow light sweeping around it. The glow is cyan while responding and a muted
// grey otherwise, still breathing.
@Composable
internal fun StatusCard(
    responding: Boolean,
    title: String,
    subtitle: String?,
) {
    val shape = RoundedCornerShape(26.dp)
    // Signal color when someone is responding, muted grey otherwise.
    val ringColor = if (responding) P4Colors.familyCyan else StandbyGrey
    // The radial glow and the badge border use the same color, so both switch together between
    // cyan and grey.
    val glow = ringColor

    val beacon = rememberInfiniteTransition(label = "beacon")
    // Each half of the breath lasts BREATH_MILLIS / 2 = 2500 ms. With Reverse, it rises 0→1 and
    // falls back 1→0, so a full in-and-out cycle takes 5000 ms.
    val breath by beacon.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(BREATH_MILLIS / 2, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )
    // No repeat mode is given, so the sweep restarts from 0 after reaching 360. Those two angles
    // look the same, so the rotation appears continuous at one turn per 9 seconds.
    val sweep by beacon.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(SWEEP_MILLIS, easing = LinearEasing),
        ),
        label = "sweep",
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            // The rim itself: a sweep gradient sliding around the perimeter.
            // Inset by half the stroke so the rim sits on the card's edge, not
            // hanging outside it.
            .drawWithContent {
                // The content is drawn first, so the rim stroke paints on top of it at the card's
                // edge.
                drawContent()
                // Example at density 2: rim = 3 px and inset = 1.5 px. The rect starts at (1.5,
                // 1.5) and is width−3 by height−3, so the stroke, centered on that outline, covers
                // exactly 0–3 px inside the edge. The corner radius shrinks by the inset so the
                // rim stays concentric with the 26dp shape.
                val rim = 1.5.dp.toPx()
                val inset = rim / 2f
                drawRoundRect(
                    brush = rimLight(sweep),
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - rim, size.height - rim),
                    cornerRadius = CornerRadius(26.dp.toPx() - inset),
                    style = Stroke(width = rim),
                )
            }
            .padding(horizontal = 20.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 210dp box stacks the full-size glow and the 128dp badge, both centered.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(210.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Example: breath 0 gives a center alpha of 0.18, and breath 1 gives 0.18
                        // + 0.34 = 0.52. Either way the gradient fades to alpha 0 at a radius of
                        // half the box, 105dp.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    glow.copy(alpha = 0.18f + 0.34f * breath),
                                    glow.copy(alpha = 0f),
                                ),
                                center = center,
                                radius = size.minDimension / 2f,
                            ),
                        )
                    },
            )
            // A white badge disc behind the logo, on every theme.
            Box(
                modifier = Modifier
                    .size(128.dp)
                    .background(Color.White, CircleShape)
                    .border(5.dp, ringColor.copy(alpha = 0.35f), CircleShape)
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.p4_logo),
                    contentDescription = "Priority4 Go",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// The beacon's rim light: transparent cyan for most of the turn, with one
// bright arc of light rotating past. Drawn as a rotating sweep gradient so the
// light rides the actual card perimeter rather than sitting over any content.
private fun rimLight(degrees: Float): ShaderBrush = object : ShaderBrush() {
    // The shader is built for the rim's actual draw size and centered on it, so the sweep pivots
    // around the card's middle whatever its aspect ratio.
    override fun createShader(size: Size): Shader {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val dim = P4Colors.familyCyan.copy(alpha = 0f).toArgb()
        val glint = P4Colors.familyCyan.toArgb()
        // Stop positions as fractions of a full turn: transparent from 0 to 0.8333 (300°), ramping
        // to full cyan at 0.9444 (340°), holding to 0.9778 (352°), then fading back to transparent
        // at 1 (360°). This gives a single lit arc of about 60° whose brightest part spans 12°.
        return SweepGradient(
            cx,
            cy,
            intArrayOf(dim, dim, glint, glint, dim),
            floatArrayOf(0f, 0.8333333f, 0.9444444f, 0.9777778f, 1f),
        ).apply {
            val matrix = Matrix()
            // Rotating about the center by the animated angle moves that lit arc around the rim.
            // Without the local matrix the arc would sit still, just before the gradient's
            // starting angle.
            matrix.setRotate(degrees, cx, cy)
            setLocalMatrix(matrix)
        }
    }
}

// The recent-responses card: quiet detail under the status card, present only
// when there is history to show.
@Composable
internal fun RecentResponses(history: List<Date>) {
    val shape = RoundedCornerShape(26.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "RECENT RESPONSES",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // One row per date, in the order the list gives. This card draws no limit and no sorting
        // of its own.
        for (response in history) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MdiIcon(
                    name = "mdi-run",
                    size = 20.sp,
                    tint = P4Colors.familyCyan,
                )
                Text(
                    text = "Responded to station",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = familyTimeLabel(response),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// Family-facing time label: date plus clock time in the server timezone.
private fun familyTimeLabel(date: Date): String =
    SimpleDateFormat("MMM d, h:mm a", Locale.US).apply {
        timeZone = P4Date.timeZone
    }.format(date)

/**
 * The preview renders only a responding StatusCard in the light theme, with fixed text, so it
 * needs no view model or network.
 */
@Preview(showSystemUi = true, showBackground = true, name = "Family - responding, Light (portrait)")
@Composable
private fun FamilyScreenPreview() {
    Priority4GoTheme(darkTheme = false) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
            StatusCard(
                responding = true,
                title = "Responding",
                subtitle = "Last response 4m ago",
            )
        }
    }
}
