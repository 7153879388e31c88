/*
 * Builds the signed-in firefighter screen from plain remembered state and from flows collected
 * from the calls view model, the chat view model and push. That state covers the selected tab, the
 * open sheet overlay, the settings and broadcast flags and a pending preplan id. Header taps, bar
 * taps, push destinations and child callbacks only write that state, and recomposition then picks
 * the body screen, the header actions and whether the top bar and bottom nav show. Lifecycle
 * effects tie calls polling to resume and pause, and tie chat to resume only while its tab shows.
 * Settings, the broadcast sheet and the availability sheet are composed after the main column,
 * each behind its own flag.
 */
package com.example.priority4go.ui.firefighter

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.priority4go.core.location.LocationProvider
import com.example.priority4go.core.prefs.BarColor
import com.example.priority4go.core.push.P4Push
import com.example.priority4go.core.push.PushDestination
import com.example.priority4go.ui.calls.CallsScreen
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.chat.BroadcastSheet
import com.example.priority4go.ui.chat.ChatScreen
import com.example.priority4go.ui.chat.ChatViewModel
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberBottomBarColor
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.components.rememberMenuAccent
import com.example.priority4go.ui.components.rememberTopBarColor
import com.example.priority4go.ui.crew.AvailabilityScreen
import com.example.priority4go.ui.crew.CrewScreen
import com.example.priority4go.ui.crew.MyScheduleScreen
import com.example.priority4go.ui.map.MapScreen
import com.example.priority4go.ui.preplan.PreplansScreen
import com.example.priority4go.ui.settings.SettingsScreen
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.container
import com.example.priority4go.ui.theme.onContainer
import com.example.priority4go.ui.theme.pill

/**
 * Duration shared by every fade, slide and expand or shrink of the bottom nav, so all parts of an
 * enter or exit finish together.
 */
private const val BAR_MILLIS = 200

/**
 * The firefighter shell: the top bar (bell-ring mark, title, header actions), the
 * current tab content and the floating capsule bottom nav. Availability opens as a
 * modal sheet; Settings as an overlay. The Chat tab is only shown when the payload
 * enables chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirefighterHost(
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    val context = LocalContext.current
    // The same calls view model is handed to the Calls, Crew and Map screens and also feeds the
    // payload and selected call used here, so they all see one set of state.
    val calls = viewModel<CallsViewModel>()
    val chat = viewModel<ChatViewModel>()

    // These use plain remember, so they reset to their defaults whenever the host leaves
    // composition or the activity is recreated.
    var tab by remember { mutableStateOf(P4Tab.CALLS) }
    var overlay by remember { mutableStateOf(Overlay.NONE) }
    var showSettings by remember { mutableStateOf(false) }
    var showBroadcast by remember { mutableStateOf(false) }
    var chatConversationOpen by remember { mutableStateOf(false) }
    // Set by Calls or Map when a specific preplan is requested, read by PreplansScreen as its
    // initial id, and cleared through onInitialConsumed so it opens that preplan only once.
    var pendingPreplanId by remember { mutableStateOf<Int?>(null) }

    val selectedCallId by calls.selectedCallId.collectAsStateWithLifecycle()
    val payload by calls.payload.collectAsStateWithLifecycle()
    val broadcastAllowed by chat.canBroadcast.collectAsStateWithLifecycle()

    // A payload that has not loaded yet (null) counts as chat disabled.
    val chatEnabled = payload?.chatEnabled == true
    // Rebuilt only when chatEnabled flips; tab order follows the declaration order of P4Tab
    // entries.
    val visibleTabs = remember(chatEnabled) {
        P4Tab.entries.filter { it != P4Tab.CHAT || chatEnabled }
    }
    // If chat is switched off while the Chat tab is selected, the selection falls back to Calls so
    // the body never shows a tab missing from the bar.
    LaunchedEffect(visibleTabs) {
        if (tab !in visibleTabs) tab = P4Tab.CALLS
    }

    // Ask for location permission once on launch if it isn't granted yet.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {}
    // The Unit key runs this once each time the host enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val provider = LocationProvider.get(context)
        if (!provider.hasPermission()) {
            locationLauncher.launch(LocationProvider.PERMISSIONS)
        }
    }

    // Ask for notification permission once if it isn't granted yet.
    LaunchedEffect(Unit) {
        if (!P4Push.hasPermission) P4Push.requestPermission()
    }

    // Pending push destinations: a call opens on the Calls tab, anything else opens
    // Chat when that tab is available.
    val pending by P4Push.pending.collectAsStateWithLifecycle()
    // Keyed on visibleTabs as well as pending. A chat destination that arrives before the payload
    // enables chat is left unconsumed, and it is handled as soon as Chat joins visibleTabs.
    LaunchedEffect(pending, visibleTabs) {
        when (val dest = pending) {
            is PushDestination.CallDetail -> {
                showSettings = false
                overlay = Overlay.NONE
                tab = P4Tab.CALLS
                calls.select(dest.callId)
                P4Push.consumePending()
            }
            // Nothing is pending.
            null -> Unit
            else -> if (P4Tab.CHAT in visibleTabs) {
                showSettings = false
                overlay = Overlay.NONE
                tab = P4Tab.CHAT
                P4Push.consumePending()
            }
        }
    }

    // Calls polling follows resume/pause; an auth failure while polling signs out.
    LifecycleResumeEffect(calls) {
        calls.poller.onAuthFailure = onSignOut
        calls.start()
        // Runs on pause and also when the effect leaves composition, so polling never outlives the
        // host.
        onPauseOrDispose { calls.stop() }
    }

    // Chat starts on resume only while its tab is showing and chat is enabled, and
    // re-checks broadcast access then.
    LifecycleResumeEffect(tab, chatEnabled) {
        if (tab == P4Tab.CHAT && chatEnabled) {
            chat.start()
            chat.refreshBroadcastAccess()
        }
        onPauseOrDispose { chat.stop() }
    }

    // Status and navigation bar insets apply only to this column; the sheets and settings composed
    // below are outside it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // The top bar is hidden while a chat conversation is open.
        val showTopBar = !(tab == P4Tab.CHAT && chatConversationOpen)
        // The title is the current tab's label, and each action is shown only on the tab it
        // belongs to.
        if (showTopBar) {
            P4Header(
                title = tab.label,
                showAvailability = tab == P4Tab.CREW,
                showBroadcast = tab == P4Tab.CHAT && broadcastAllowed,
                onAvailability = {
                    haptics.tap()
                    overlay = Overlay.AVAILABILITY
                },
                onBroadcast = {
                    haptics.tap()
                    showBroadcast = true
                },
                onSettings = {
                    haptics.tap()
                    showSettings = true
                },
            )
        }

        // Weight 1 gives the body all the height left after the header and nav, which keeps the
        // nav at the bottom and lets the body grow as the nav shrinks away.
        Box(modifier = Modifier.weight(1f)) {
            when (tab) {
                P4Tab.CALLS -> CallsScreen(
                    onOpenPreplans = { tab = P4Tab.PREPLANS },
                    onOpenPreplan = { id ->
                        pendingPreplanId = id
                        tab = P4Tab.PREPLANS
                    },
                    viewModel = calls,
                )
                P4Tab.CREW -> CrewScreen(
                    onOpenAvailability = { overlay = Overlay.AVAILABILITY },
                    viewModel = calls,
                )
                P4Tab.MAP -> MapScreen(
                    onOpenPreplans = { tab = P4Tab.PREPLANS },
                    onOpenPreplan = { id ->
                        pendingPreplanId = id
                        tab = P4Tab.PREPLANS
                    },
                    viewModel = calls,
                )
                P4Tab.PREPLANS -> PreplansScreen(
                    initialPreplanId = pendingPreplanId,
                    onInitialConsumed = { pendingPreplanId = null },
                )
                // The conversation-open flag reported here drives the hiding of both the top bar
                // and the bottom nav.
                P4Tab.CHAT -> ChatScreen(viewModel = chat,
                    onConversationOpenChange = { chatConversationOpen = it })
            }
        }

        val bar = rememberBottomBarColor()
        // Slide the capsule bottom nav off while a chat conversation is open and
        // back on return.
        val barVisible = !(tab == P4Tab.CHAT && chatConversationOpen)
        // The slide offset lambdas take pixels, so 16dp is converted with the current density; a
        // positive offset means the bar enters from, and exits toward, below.
        val barSlidePx = with(LocalDensity.current) { 16.dp.roundToPx() }
        // expandVertically and shrinkVertically animate the row's height along with the fade and
        // slide, so the weighted body resizes over the same 200 ms.
        val slideEnter = fadeIn(tween(BAR_MILLIS, easing = FastOutSlowInEasing)) +
            slideInVertically(tween(BAR_MILLIS, easing = FastOutSlowInEasing)) { barSlidePx } +
            expandVertically(tween(BAR_MILLIS, easing = FastOutSlowInEasing))
        val slideExit = fadeOut(tween(BAR_MILLIS, easing = FastOutSlowInEasing)) +
            slideOutVertically(tween(BAR_MILLIS, easing = FastOutSlowInEasing)) { barSlidePx } +
            shrinkVertically(tween(BAR_MILLIS, easing = FastOutSlowInEasing))
        AnimatedVisibility(
            visible = barVisible,
            enter = slideEnter,
            exit = slideExit,
        ) {
            // The first padding sits outside the background and leaves a margin around the
            // capsule; the padding after the background is inner spacing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .background(bar.container(), RoundedCornerShape(22.dp))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the Chat slot gets a badge, taken from the payload's unread count; a null
                // payload or count shows none.
                visibleTabs.forEach { entry ->
                    TabButton(
                        tab = entry,
                        selected = entry == tab,
                        bar = bar,
                        modifier = Modifier.weight(1f),
                        badgeCount = if (entry == P4Tab.CHAT) payload?.chatUnread ?: 0 else 0,
                        onClick = {
                            haptics.tap()
                            // Re-tapping Calls while on it jumps to the newest call.
                            if (entry == tab && entry == P4Tab.CALLS) calls.jumpToNewest()
                            tab = entry
                        },
                    )
                }
            }
        }
    }

    // Shown only when the header's broadcast action was tapped, which itself appears only on Chat
    // with broadcast access.
    if (showBroadcast) {
        BroadcastSheet(
            viewModel = chat,
            onDismiss = { showBroadcast = false },
        )
    }

    // Sign-out first clears the settings flag, then hands off to the host's onSignOut.
    if (showSettings) {
        SettingsScreen(
            onBack = { showSettings = false },
            onSignOut = {
                showSettings = false
                onSignOut()
            },
        )
    }

    // The sheet exists only while an overlay is set, so its state is remembered afresh on each
    // opening. Switching between Availability and My Schedule keeps the same sheet and only swaps
    // its content.
    if (overlay != Overlay.NONE) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { overlay = Overlay.NONE },
            sheetState = sheetState,
        ) {
            // This back handler exists only while a sheet is showing. It sits in the sheet's
            // content, because back goes to the sheet's own window; otherwise back is left to
            // handlers outside this host.
            BackHandler {
                // Back from My Schedule returns to the availability sheet.
                overlay = if (overlay == Overlay.MY_SCHEDULE) Overlay.AVAILABILITY else Overlay.NONE
            }
            when (overlay) {
                // callId is whatever call the calls view model has selected and may be null when
                // none is.
                Overlay.AVAILABILITY -> AvailabilityScreen(
                    callId = selectedCallId,
                    onBack = { overlay = Overlay.NONE },
                    onOpenMySchedule = { overlay = Overlay.MY_SCHEDULE },
                )
                Overlay.MY_SCHEDULE -> MyScheduleScreen(
                    onBack = { overlay = Overlay.AVAILABILITY },
                )
                // Unreachable inside this guard, but it keeps the when exhaustive over Overlay.
                Overlay.NONE -> Unit
            }
        }
    }
}

/** The top bar: bell-ring mark, app name, tab title and header actions; outlined on the light bar color. */
@Composable
private fun P4Header(
    title: String,
    showAvailability: Boolean,
    showBroadcast: Boolean,
    onAvailability: () -> Unit,
    onBroadcast: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The top bar has its own color setting, separate from the bottom nav, and the text and icon
    // tint come from it.
    val barColor = rememberTopBarColor()
    val onBar = barColor.onContainer()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(
                color = barColor.container(),
                shape = RoundedCornerShape(16.dp),
            )
            .then(
                if (barColor == BarColor.LIGHT) {
                    Modifier.border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(16.dp),
                    )
                } else Modifier.border(0.dp, Color.Transparent, RoundedCornerShape(16.dp)),
            )
            .padding(start = 14.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MdiIcon("mdi-bell-ring", tint = onBar, size = 26.sp)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = "Priority4 Go",
                color = onBar,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The tab title sits under the app name at 75% alpha.
            Text(
                text = title,
                color = onBar.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Availability appears only when the host passes true (on the Crew tab), and the same goes
        // for broadcast on Chat; Settings is always shown.
        if (showAvailability) {
            HeaderAction(icon = "mdi-clock-check", tint = onBar, onClick = onAvailability)
        }
        if (showBroadcast) {
            HeaderAction(icon = "mdi-bullhorn", tint = onBar, onClick = onBroadcast)
        }
        HeaderAction(icon = "mdi-cog", tint = onBar, onClick = onSettings)
    }
}

/**
 * A fixed-size, clickable icon box used for every header action, so each action's touch area is
 * the whole box rather than the glyph alone.
 */
@Composable
private fun HeaderAction(
    icon: String,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        // 44dp touch target around a 22sp glyph.
        modifier = Modifier
            .size(44.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MdiIcon(icon, size = 22.sp, tint = tint)
    }
}

/** One capsule-nav slot: icon on an accent pill when selected, unread badge and label. */
@Composable
private fun TabButton(
    tab: P4Tab,
    selected: Boolean,
    bar: BarColor,
    modifier: Modifier = Modifier,
    badgeCount: Int = 0,
    onClick: () -> Unit,
) {
    // The accent is read for each slot, but it only colors the pill behind the selected icon.
    val accent = rememberMenuAccent()
    val onBar = bar.onContainer()
    // The selected icon is white on the accent pill; unselected icons use the bar's content color
    // at 72% alpha, matching the unselected label.
    val iconTint = if (selected) Color.White else onBar.copy(alpha = 0.72f)
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            modifier = Modifier
                .background(
                    color = if (selected) accent.pill(bar) else Color.Transparent,
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 16.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            MdiIcon(tab.icon, tint = iconTint, size = 22.sp)
            // A count of zero or less shows no badge; counts above 99 are capped in the text, so 7
            // shows "7" and 150 shows "99+".
            if (badgeCount > 0) {
                Text(
                    text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    color = Color.White,
                    modifier = Modifier
                        .offset(x = 16.dp, y = (-9).dp)
                        .background(P4Colors.brandRed, CircleShape)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        // The label is bold and full-strength when selected, medium weight and dimmed otherwise.
        Text(
            text = tab.label,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (selected) onBar else onBar.copy(alpha = 0.72f),
        )
    }
}
