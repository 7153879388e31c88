package com.example.priority4go.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.model.Call
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/** Offset of the page dots above the bottom edge. */
private val PAGE_DOTS_BOTTOM = 12.dp

/** Extra margin kept between the card content and the tab bar. */
private val TAB_BAR_MARGIN = 8.dp

/**
 * Bottom clearance a call card needs when the page dots are showing.
 * Applied only when there are 2+ calls: a single call shows no dots.
 */
private val DOTS_CLEARANCE = PAGE_DOTS_BOTTOM + TAB_BAR_MARGIN

/** Single-call mode: no dots, so only the dots offset remains. */
private val NO_DOTS_CLEARANCE = DOTS_CLEARANCE - TAB_BAR_MARGIN

/**
 * Swipeable carousel of cards for all active calls. Swiping a page tells the
 * view model which call is in focus. With a single active call there are no
 * dots.
 */
@Composable
fun CallsScreen(
    onOpenPreplans: () -> Unit,
    onOpenPreplan: (surveyId: Int) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CallsViewModel = viewModel(),
) {
    val haptics = rememberHaptics()
    val payload by viewModel.payload.collectAsStateWithLifecycle()
    val isOffline by viewModel.isOffline.collectAsStateWithLifecycle()
    val responseWindowOpen by viewModel.responseWindowOpen.collectAsStateWithLifecycle()
    val responsesByCall by viewModel.responsesByCall.collectAsStateWithLifecycle()
    val myResponseByCall by viewModel.myResponseByCall.collectAsStateWithLifecycle()
    val localCallById by viewModel.localCallById.collectAsStateWithLifecycle()
    val submittingTypeId by viewModel.submittingTypeId.collectAsStateWithLifecycle()
    val submitError by viewModel.submitError.collectAsStateWithLifecycle()
    val pendingChange by viewModel.pendingChange.collectAsStateWithLifecycle()
    val preplanBanners by viewModel.preplanBanners.collectAsStateWithLifecycle()
    val selectedCallId by viewModel.selectedCallId.collectAsStateWithLifecycle()

    // A null payload also gives an empty list here, but the when below handles null payloads
    // before it looks at this list.
    val calls = payload?.carouselCalls ?: emptyList()

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branch order matters. A null payload is checked before the empty-list case, so the else
        // branch only ever runs with a non-null payload, which the card's payload!! relies on.
        when {
            // Offline with nothing cached yet — have something to say
            // instead of an indefinite spinner that will never resolve.
            payload == null && isOffline -> EmptyState(
                icon = "mdi-wifi-off",
                title = "Offline",
                message = "Reconnect to see active calls. Cached preplans " +
                    "remain available in the Preplans tab.",
            )
            // A null payload while online is treated as still loading, not as having no calls.
            payload == null -> LoadingState()
            calls.isEmpty() -> EmptyState(
                icon = "mdi-bell-off",
                title = "No Calls",
                message = "New calls will appear here the moment they're dispatched.",
            )
            else -> CallCarousel(
                calls = calls,
                selectedCallId = selectedCallId,
                onSelect = { id ->
                    haptics.tap()
                    viewModel.select(id)
                },
                card = { call, page ->
                    val data = payload!!
                    CallCard(
                        call = call,
                        payload = data,
                        localCall = localCallById[call.id],
                        responses = responsesByCall[call.id].orEmpty(),
                        myResponseTypeId = myResponseByCall[call.id],
                        isCurrent = call.id == selectedCallId,
                        responseWindowOpen = responseWindowOpen,
                        submittingTypeId = submittingTypeId,
                        preplanBanner = preplanBanners[call.id],
                        onRespond = viewModel::onResponseTap,
                        onPreplanTap = { banner ->
                            haptics.action()
                            when (banner) {
                                // Opens the attached preplan directly.
                                is PreplanBanner.Direct ->
                                    onOpenPreplan(banner.surveyId)
                                // Points at nearby preplans — show the full
                                // list rather than guess which one matters.
                                is PreplanBanner.Nearby -> onOpenPreplans()
                            }
                        },
                        bottomPadding = if (calls.size > 1) {
                            // With dots showing, the card clears 12dp + 8dp = 20dp, so its content
                            // stays above both the dots and the tab bar.
                            DOTS_CLEARANCE
                        } else {
                            // A single call shows no dots, so the clearance drops to 20dp - 8dp =
                            // 12dp.
                            NO_DOTS_CLEARANCE
                        },
                    )
                },
            )
        }

        // Offline pill — only shown when offline AND data actually exists
        // (the state above covers offline-with-no-data entirely).
        if (isOffline && payload != null) {
            // This is drawn after the when inside the same Box, so the pill sits on top of
            // whichever state is shown, in the top-start corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(horizontal = 18.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = CircleShape,
                    )
                    .padding(10.dp),
            ) {
                MdiIcon("mdi-wifi-off", size = 15.sp, tint = P4Colors.fromToken("warning"))
            }
        }
    }

    // Keep the preplan-proximity banners fresh as the focused call changes.
    LaunchedEffect(selectedCallId, calls.firstOrNull()?.id) {
        // This reads the poller's current selection rather than the effect keys. It reruns when
        // the selection changes and also when the first carousel call changes.
        viewModel.checkPreplans(viewModel.poller.selectedCall)
    }

    // Switching away from an already-marked response needs explicit approval.
    pendingChange?.let { response ->
        val current = remember(response) { viewModel.currentResponseLabel() }
        // The current label is read once for each pending response. If it is null, the text falls
        // back to "responded". Dismissing the dialog and pressing Cancel both cancel the pending
        // change.
        AlertDialog(
            onDismissRequest = viewModel::cancelPendingChange,
            confirmButton = {
                TextButton(onClick = viewModel::confirmPendingChange) {
                    Text("Switch to ${response.label}")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelPendingChange) { Text("Cancel") }
            },
            title = { Text("Switch response?") },
            text = { Text("You're currently marked ${current ?: "responded"}. Switch to ${response.label}?") },
        )
    }

    // This dialog does not depend on the switch dialog, so both can be composed together.
    // Dismissing and pressing OK both clear the error.
    submitError?.let {
        AlertDialog(
            onDismissRequest = viewModel::clearSubmitError,
            confirmButton = { TextButton(onClick = viewModel::clearSubmitError) { Text("OK") } },
            title = { Text("Error") },
            text = { Text(it) },
        )
    }
}

/**
 * Horizontal pager of call cards. Swiping settles on a page →
 * [CallsViewModel.select] so the focused call follows the visible card.
 */
@Composable
private fun CallCarousel(
    calls: List<Call>,
    selectedCallId: Int?,
    onSelect: (Int) -> Unit,
    card: @Composable (call: Call, pageIndex: Int) -> Unit,
) {
    // The page count is supplied through a lambda, so it follows the current size of calls. The
    // pager starts on the selected call's page, so the selection survives a return to the tab.
    val pagerState = rememberPagerState(
        initialPage = calls.indexOfFirst { it.id == selectedCallId }.coerceAtLeast(0),
        pageCount = { calls.size },
    )

    // Settled-page changes drive the selection. The list is read at each emission, not a key, so a
    // refreshed list does not restart the effect and re-select whatever call now sits at the page.
    val currentCalls by rememberUpdatedState(calls)
    LaunchedEffect(pagerState) {
        // settledPage only changes once a swipe or animation comes to rest, so pages passed
        // mid-drag never select a call. It also emits when the effect starts, with the page the
        // pager started on. getOrNull skips a settled page that no longer exists after the list
        // shrinks.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            currentCalls.getOrNull(page)?.let { onSelect(it.id) }
        }
    }
    // Keep the pager in step when selection changes outside a swipe.
    LaunchedEffect(selectedCallId, calls) {
        // This gives -1 when nothing is selected or the selected call has left the list, and in
        // that case the pager stays where it is.
        val index = calls.indexOfFirst { it.id == selectedCallId }
        if (index >= 0 && index != pagerState.currentPage) {
            // When this animation settles, the collector above emits too, so onSelect runs again
            // with the same id.
            pagerState.animateScrollToPage(index)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The weight gives the pager all the height the dots don't take, so the dots stay pinned
        // below it.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page ->
            card(calls[page], page)
        }
        // Dots appear only for two or more calls, which matches the clearance chosen for each
        // card.
        if (calls.size > 1) PageDots(calls.size, pagerState.currentPage)
    }
}

/**
 * Page indicator: the selected dot is 8dp and brand red, the others 6dp and
 * faint, lifted [PAGE_DOTS_BOTTOM] off the bottom edge.
 */
@Composable
private fun PageDots(count: Int, current: Int) {
    // Dots are 6dp apart and centred as a group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = PAGE_DOTS_BOTTOM),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        repeat(count) { index ->
            val selected = index == current
            Box(
                modifier = Modifier
                    .size(if (selected) 8.dp else 6.dp)
                    .background(
                        color = if (selected) P4Colors.brandRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/** A spinner with the neutral loading copy. */
@Composable
private fun LoadingState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = P4Colors.brandRed)
        Text(
            text = "Loading calls…",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A full-screen centred icon, title and message, inset 40dp on each side so long messages wrap
 * before the screen edges.
 */
@Composable
private fun EmptyState(icon: String, title: String, message: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MdiIcon(icon, size = 52.sp, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            title,
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            message,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
