/*
 * Renders one call as a vertical stack of cards: the call summary, an optional tappable preplan
 * banner, a details card, and a response card when the payload offers response types. CallCard
 * derives whether the call is live from isCurrent and call.isActive, then passes that flag down to
 * the summary and to the color of the local-call tag. The details card takes the leftover height
 * through a weight, so its comment text scrolls inside it rather than making the stack taller. The
 * response card turns the responder list into a tally per type, shows the caller's own pick, and
 * raises taps through onRespond. While a type is being submitted or the response window is closed,
 * every button is disabled.
 */
package com.example.priority4go.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.priority4go.core.model.Call
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.model.ResponderEntry
import com.example.priority4go.core.model.ResponseType
import com.example.priority4go.ui.components.CallSummaryCard
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.theme.P4Colors

/** Call card: summary header, optional preplan banner, details and responses. */
@Composable
fun CallCard(
    call: Call,
    payload: CallPayload,
    localCall: String?,
    responses: List<ResponderEntry>,
    myResponseTypeId: Int?,
    isCurrent: Boolean,
    responseWindowOpen: Boolean,
    submittingTypeId: Int?,
    preplanBanner: PreplanBanner?,
    onRespond: (ResponseType) -> Unit,
    onPreplanTap: (PreplanBanner) -> Unit,
    modifier: Modifier = Modifier,
    /** Padding below the last card. */
    bottomPadding: Dp = 20.dp,
) {
    // Live needs both conditions. A current call that is no longer active, or an active call that
    // is not current, is drawn as not live.
    val live = isCurrent && call.isActive
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CallSummaryCard(call = call, isLive = live, responseWindowOpen = responseWindowOpen)

        // With no banner nothing is drawn here, and the 12dp spacing between cards collapses with
        // it.
        if (preplanBanner != null) {
            PreplanBannerView(banner = preplanBanner, onTap = { onPreplanTap(preplanBanner) })
        }

        // The weight is given here so that the details card, not the summary or response cards,
        // absorbs any spare height in this Column. P4Card applies it to its outer Box.
        DetailsCard(call, localCall, live, Modifier.weight(1f))

        // An empty list of response types drops the whole response card, including the
        // closed-window note and the status row.
        if (payload.responseTypes.isNotEmpty()) {
            ResponseCard(
                responseTypes = payload.responseTypes,
                responses = responses,
                myResponseTypeId = myResponseTypeId,
                responseWindowOpen = responseWindowOpen,
                submittingTypeId = submittingTypeId,
                onRespond = onRespond,
            )
        }
    }
}

/** Details card: address + crossroads + units + comments; the long comment text
 * scrolls inside the card so the card keeps a steady size instead of growing
 * with the text. Local-call tag top-right. */
@Composable
private fun DetailsCard(
    call: Call,
    localCall: String?,
    live: Boolean,
    modifier: Modifier = Modifier,
) {
    P4Card(modifier) {
        // TopStart stacking lets the local-call tag at the end of this block overlay the top-right
        // corner instead of taking a row of its own.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                MiniHeader("ADDRESS", "mdi-map-marker-radius")
                // The 78dp end padding is present only when the local-call tag is drawn. It keeps
                // the address from running underneath that overlay.
                Text(
                    call.address,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(end = if (localCall.isNullOrEmpty()) 0.dp else 78.dp),
                )
                // Both null and empty cross streets skip the divider and header as well as the
                // text.
                if (!call.crossStreets.isNullOrEmpty()) {
                    HorizontalDivider()
                    MiniHeader("CROSSROADS", "mdi-plus")
                    Text(call.crossStreets, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                }
                val chips = call.unitChips
                if (chips.isNotEmpty()) {
                    HorizontalDivider()
                    MiniHeader("UNITS", "mdi-fire-truck")
                    // Compact mode starts at more than six chips. With 7 chips each uses
                    // labelMedium and 10dp by 5dp padding. With 6 chips each uses bodyMedium and
                    // 13dp by 8dp padding.
                    val compact = chips.size > 6
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips wrap onto new lines through FlowRow, with 8dp gaps both ways, in
                        // the order unitChips gives them.
                        chips.forEach { unit ->
                            // Dense rosters shrink text and padding.
                            Text(
                                unit,
                                style = if (compact) MaterialTheme.typography.labelMedium
                                else MaterialTheme.typography.bodyMedium,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .background(P4Colors.slate, CircleShape)
                                    .padding(
                                        horizontal = if (compact) 10.dp else 13.dp,
                                        vertical = if (compact) 5.dp else 8.dp,
                                    ),
                            )
                        }
                    }
                }
                // The weighted Text inside a verticalScroll is bounded by the card's height, so a
                // long message scrolls within that space.
                if (!call.message.isNullOrEmpty()) {
                    HorizontalDivider()
                    MiniHeader("COMMENTS", "mdi-message-text")
                    // Body scrolls only when the text is long; it fills the
                    // remaining space (weight) and never pushes the card taller.
                    Text(
                        call.message,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                    )
                } else {
                    // Without comments, the Spacer takes the same weighted space, so the details
                    // card fills the same leftover height either way.
                    Spacer(Modifier.weight(1f))
                }
            }
            // Null and empty are both treated as "no local call". This matches the address padding
            // rule above.
            if (!localCall.isNullOrEmpty()) {
                // Overlay so it doesn't consume a row. Dark when not live,
                // red only while the call is the live call.
                Text(
                    localCall,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(if (live) P4Colors.brandRed else P4Colors.slate, CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Small section label: an icon and an uppercase-style title, both tinted onSurfaceVariant so they
 * sit below the content in emphasis.
 */
@Composable
private fun MiniHeader(title: String, icon: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        MdiIcon(icon, size = 13.sp, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Status row, per-type tally pips and a grid of response buttons. All of it is driven by
 * responseTypes, so pips and buttons appear in the same order.
 */
@Composable
private fun ResponseCard(
    responseTypes: List<ResponseType>,
    responses: List<ResponderEntry>,
    myResponseTypeId: Int?,
    responseWindowOpen: Boolean,
    submittingTypeId: Int?,
    onRespond: (ResponseType) -> Unit,
) {
    // Maps each responseTypeId to its number of entries. For entries with ids [1, 1, 3], this
    // gives {1: 2, 3: 1}. Types with no entries are absent from the map, and entries whose id
    // matches no response type are counted but never shown.
    val counts = responses.groupingBy { it.responseTypeId }.eachCount()
    // Dim only the status row and the buttons when the window is closed; the
    // note itself stays opaque. Status text on the left, a count pip for each
    // response type's current tally on the right.
    val dim = if (responseWindowOpen) 1f else 0.55f
    // The closed-window note is drawn at full opacity. Only the status row and the buttons receive
    // the dim alpha.
    P4Card {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!responseWindowOpen) {
                Text(
                    "Response window closed",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The alpha is applied to this whole row, so the status and the pips fade together
            // when the window closes.
            Row(
                Modifier.fillMaxWidth().alpha(dim),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The status takes the remaining space; the count pips sit at
                // the right edge.
                val mine = responseTypes.find { it.id == myResponseTypeId }
                // The caller's pick is found by matching myResponseTypeId against the offered
                // types. An id that matches none of them falls through to "No response yet".
                if (mine != null) {
                    Row(
                        Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // The check icon and the label share the type's color token, so the status
                        // reads in the same color as that type's button and pip.
                        MdiIcon("mdi-check-circle", size = 16.sp, tint = P4Colors.fromToken(mine.colorName))
                        Text(mine.label,
                            color = P4Colors.fromToken(mine.colorName),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Text(
                        "No response yet",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                }
                // One pip is drawn per response type, so a long list of types widens this trailing
                // Row, and the weighted status on the left absorbs the squeeze.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    responseTypes.forEach { rt ->
                        val c = P4Colors.fromToken(rt.colorName)
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .background(c.copy(alpha = 0.15f), CircleShape)
                                .border(1.5.dp, c, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A missing map entry shows as 0. Following the example above, type 2
                            // would display 0.
                            Text("${counts[rt.id] ?: 0}",
                                color = c,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // 3 buttons per row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                // Capped at 220dp; beyond that it scrolls inside the card.
                modifier = Modifier.heightIn(max = 220.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are the type ids, and lazy grid keys must be unique, so two types sharing
                // an id would fail here.
                items(responseTypes, key = { it.id }) { rt ->
                    ResponseButton(
                        type = rt,
                        isMine = rt.id == myResponseTypeId,
                        isSubmitting = submittingTypeId == rt.id,
                        enabled = responseWindowOpen && submittingTypeId == null,
                        dimmed = dim,
                        onClick = { onRespond(rt) },
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped button. The caller's own pick is drawn filled with the type color and white content.
 * Every other type is drawn outlined in its color.
 */
@Composable
private fun ResponseButton(
    type: ResponseType,
    isMine: Boolean,
    isSubmitting: Boolean,
    enabled: Boolean,
    dimmed: Float,
    onClick: () -> Unit,
) {
    // fromToken turns the type's color name into the base color used for the fill, the border and
    // the outlined foreground.
    val base = P4Colors.fromToken(type.colorName)
    // Painter color = icon tint; filled pills use white, outlined use the color.
    val fg = if (isMine) Color.White else base
    val shape = RoundedCornerShape(16.dp)
    // Alpha comes first in the chain, so fill, border and content all fade together. Clickable
    // comes last, so the tap area is the whole 42dp pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .alpha(dimmed) // window state dims the button; selection is the fill
            .background(if (isMine) base else Color.Transparent, shape)
            .then(if (isMine) Modifier else Modifier.border(1.5.dp, base, shape))
            .clickable(enabled = enabled) { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // While this type is submitting, the spinner replaces the icon. A type with an empty icon
        // and no submission in flight shows only the spacer before its label.
        if (isSubmitting) {
            CircularProgressIndicator(
                color = fg,
                strokeWidth = 2.dp,
                modifier = Modifier.size(16.dp),
            )
        } else if (type.icon.isNotEmpty()) {
            MdiIcon(type.icon, size = 15.sp, tint = fg)
        }
        // The 5dp gap is always present, even when neither a spinner nor an icon precedes the
        // label.
        Spacer(Modifier.width(5.dp))
        Text(
            type.label,
            style = MaterialTheme.typography.labelLarge,
            color = fg,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

// ── Preplan banner ────────────────────────────────────────────────────────

/** The red preplan banner, shared by the call card and the map. */
@Composable
internal fun PreplanBannerView(banner: PreplanBanner, onTap: () -> Unit) {
    // Clickable is placed before the padding, so the padded area is part of the tap target. The
    // red fill and its 26dp rounding match P4Card's corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(P4Colors.brandRed, RoundedCornerShape(26.dp))
            .clickable { onTap() }
            .padding(horizontal = 18.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MdiIcon("mdi-alert", size = 16.sp, tint = Color.White)
        // Direct banners name a single preplan. Nearby banners give a count with a plural suffix:
        // a count of 1 reads "1 preplan near this address", and 3 reads "3 preplans near this
        // address".
        val label = when (banner) {
            is PreplanBanner.Direct -> "Preplan on file: ${banner.name}"
            is PreplanBanner.Nearby -> "${banner.count} preplan${if (banner.count == 1) "" else "s"} near this address"
        }
        // The weighted label takes the space between the alert icon and the chevron, and long
        // names are cut with an ellipsis on one line.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        MdiIcon("mdi-chevron-right", size = 16.sp, tint = Color.White)
    }
}

// ── Card chrome ───────────────────────────────────────────────────────────

@Composable
private fun P4Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so a weight passed in by DetailsCard sizes this Box. The
    // 15dp padding applied last insets the content inside the 1dp border, and the background and
    // border share the same 26dp shape.
    Box(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest, RoundedCornerShape(26.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(26.dp))
            .padding(15.dp),
    ) { content() }
}
