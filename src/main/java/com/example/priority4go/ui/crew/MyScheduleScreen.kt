/*
 * Shows a crew member's standing availability blocks and lets them add or delete blocks, with all
 * data coming from AvailabilityViewModel's schedule state. MyScheduleScreen asks the view model to
 * load the schedule once when it enters composition. It then renders a spinner, an empty message
 * or the block rows, followed by any error and a footer. It keeps two pieces of local UI state:
 * whether the editor dialog is open, and which block is waiting for delete confirmation.
 * BlockEditorDialog turns its form into status and rule strings, a weekday bitmask, times and
 * start and end Dates, and hands them to the screen, which forwards them to saveBlock.
 */
package com.example.priority4go.ui.crew

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.priority4go.core.model.AvailabilityBlock
import com.example.priority4go.ui.components.MdiIcon
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors
import com.example.priority4go.ui.theme.p4TextFieldColors
import java.util.Calendar
import java.util.Date

/**
 * The crew member's own availability. Lists the standing schedule as blocks; "+" opens the block
 * editor, and a block queued for deletion is confirmed in a dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyScheduleScreen(onBack: () -> Unit, modifier: Modifier = Modifier, viewModel: AvailabilityViewModel = viewModel()) {
    val haptics = rememberHaptics()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // list pauses updating in the background and resumes with the latest value.
    val state by viewModel.schedule.collectAsStateWithLifecycle()
    var showEditor by remember { mutableStateOf(false) }
    // A non-null value here is what shows the confirmation dialog below; clearing it to null hides
    // the dialog.
    var pendingDelete by remember { mutableStateOf<AvailabilityBlock?>(null) }

    // The Unit key makes this run once per entry into composition, not on each recomposition.
    // Leaving the screen and coming back loads the schedule again.
    LaunchedEffect(Unit) { viewModel.loadMySchedule() }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(
            title = {},
            navigationIcon = { TextButton(onClick = { haptics.tap(); onBack() }) { MdiIcon("mdi-chevron-left", size = 22.sp, tint = P4Colors.slate) } },
            actions = { Box(modifier = Modifier.size(44.dp).clickable { haptics.tap(); showEditor = true }, contentAlignment = Alignment.Center) { MdiIcon("mdi-plus", size = 22.sp, tint = P4Colors.slate) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )

        LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The loading branch wins even if blocks are already present. The error and footer
            // items after this chain are added in every case, so an error can appear under the
            // spinner, the empty text or the list.
            if (!state.loaded) item(key = "loading") { CircularProgressIndicator(modifier = Modifier.padding(24.dp).size(22.dp), strokeWidth = 2.dp) }
            else if (state.blocks.isEmpty()) item(key = "empty") { Text("No standing availability set. Your dispatcher contacts you to arrange shifts until you add a recurring block.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else items(state.blocks, key = { it.id }) { block ->
                Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(block.summary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // Tapping the close icon deletes nothing; it only stages the block so the
                    // confirmation dialog can show its summary.
                    Box(modifier = Modifier.size(16.dp).clickable { haptics.action(); pendingDelete = block }, contentAlignment = Alignment.Center) { MdiIcon("mdi-close", size = 16.sp, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            // Each fixed item has its own string key so the lazy list can track it apart from the
            // block rows, which are keyed by block id.
            state.error?.let { msg -> item(key = "error") { ErrorNote(msg) } }
            item(key = "footer") { Text("Add recurring weekly blocks. Multiple days = one block. Changes take effect once saved.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp)) }
        }
    }

    if (showEditor) {
        // The editor closes only when saveBlock invokes the trailing callback. Until then the
        // dialog stays open, and state.saving disables its Save button and shows a spinner on it.
        BlockEditorDialog(saving = state.saving, onDismiss = { showEditor = false },
            onSave = { status, ruleType, mask, start, end, startDate, endDate, label ->
                viewModel.saveBlock(status, ruleType, mask, start, end, startDate, endDate, label) { showEditor = false }
            })
    }

    // Confirming calls deleteBlock and then clears the staged block. Cancel and an outside dismiss
    // only clear it, so nothing is deleted.
    pendingDelete?.let { block ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this block?") },
            text = { Text(block.summary) },
            confirmButton = { TextButton(onClick = { viewModel.deleteBlock(block.id); pendingDelete = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Holds every form field in remembered state, which is dropped when the screen stops composing the
 * dialog, so each opening starts from the defaults below. It passes values out only through onSave
 * and never saves anything itself.
 */
@Composable
private fun BlockEditorDialog(
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (status: String, ruleType: String, weekdayMask: Int, startTime: String, endTime: String, startDate: Date, endDate: Date, label: String) -> Unit,
) {
    val haptics = rememberHaptics()
    // The defaults are not available, weekly, no days chosen, 18:00 to 06:00 across midnight,
    // starting today, lasting 12 hours and with an empty note.
    var available by remember { mutableStateOf(false) }
    var weekly by remember { mutableStateOf(true) }
    var weekdayMask by remember { mutableIntStateOf(0) }
    var startTime by remember { mutableStateOf("18:00") }
    var endTime by remember { mutableStateOf("06:00") }
    var daysAhead by remember { mutableIntStateOf(0) }
    var durationHours by remember { mutableStateOf("12") }
    var label by remember { mutableStateOf("") }

    // Takes the current time, moves it daysAhead days forward and zeroes minutes and seconds but
    // not milliseconds. It is recomputed only when daysAhead changes. For example, at 14:37:12
    // with daysAhead 2 the start is two days later at 14:00:00 plus the current milliseconds.
    val startDate = remember(daysAhead) { Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysAhead); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.time }
    // Adds the hour count to startDate, with days rolling over as needed. Empty text falls back to
    // 12 and other values are clamped to 1..720. For example, "0" gives one hour, "1000" gives 720
    // hours (30 days), and "36" from 14:00 ends at 02:00 two days later.
    val endDate = remember(startDate, durationHours) { Calendar.getInstance().apply { time = startDate; add(Calendar.HOUR_OF_DAY, durationHours.toIntOrNull()?.coerceIn(1, 720) ?: 12) }.time }
    // A weekly block needs at least one day selected.
    val valid = !(weekly && weekdayMask == 0)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add availability") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // Each pair is a value and its label; itemShape(i, 2) rounds only the outer
                    // ends of the two-segment row.
                    listOf(false to "Not available", true to "Available").forEachIndexed { i, (value, text) ->
                        SegmentedButton(selected = available == value, onClick = { haptics.tap(); available = value }, shape = SegmentedButtonDefaults.itemShape(i, 2)) { Text(text) }
                    }
                }
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    listOf(true to "Weekly", false to "Date range").forEachIndexed { i, (value, text) ->
                        SegmentedButton(selected = weekly == value, onClick = { haptics.tap(); weekly = value }, shape = SegmentedButtonDefaults.itemShape(i, 2)) { Text(text) }
                    }
                }
                // Switching modes only hides fields and does not reset them. The days, times,
                // offset and hours all keep their values and are all passed to onSave whichever
                // mode is chosen.
                if (weekly) {
                    Text("Days", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        AvailabilityBlock.DAY_NAMES.forEachIndexed { i, name ->
                            val bit = 1 shl i
                            // Bit i stands for DAY_NAMES index i; for example, selecting indexes 0
                            // and 2 gives a mask of 1 + 4 = 5.
                            val on = weekdayMask and bit != 0
                            // xor flips only this day's bit, so tapping a day twice returns the
                            // mask to its earlier value.
                            Box(modifier = Modifier.size(36.dp).background(if (on) P4Colors.slate else Color.Transparent, CircleShape).clickable { haptics.tap(); weekdayMask = weekdayMask xor bit }, contentAlignment = Alignment.Center) {
                                // Only the first character of each name is shown, so names that
                                // share an initial look the same here.
                                Text(name.first().toString(), style = MaterialTheme.typography.labelMedium, color = if (on) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Times are free text with no format check. Save appends ":00", so "18:00"
                        // is sent as "18:00:00" and malformed input is passed on as it is.
                        OutlinedTextField(value = startTime, onValueChange = { startTime = it }, label = { Text("Start") }, placeholder = { Text("HH:mm") }, modifier = Modifier.weight(1f), colors = p4TextFieldColors())
                        OutlinedTextField(value = endTime, onValueChange = { endTime = it }, label = { Text("End") }, placeholder = { Text("HH:mm") }, modifier = Modifier.weight(1f), colors = p4TextFieldColors())
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Empty or non-numeric input becomes 0 and numbers are clamped to 0..365.
                        // Because the field shows "$daysAhead", clearing it shows "0" straight
                        // away.
                        OutlinedTextField(value = "$daysAhead", onValueChange = { daysAhead = it.toIntOrNull()?.coerceIn(0, 365) ?: 0 }, label = { Text("Days ahead") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = p4TextFieldColors())
                        // Non-digit characters are dropped but the text may become empty, in which
                        // case the end date above falls back to 12 hours.
                        OutlinedTextField(value = durationHours, onValueChange = { durationHours = it.filter { c -> c.isDigit() } }, label = { Text("Hours") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = p4TextFieldColors())
                    }
                }
                // The note is optional and is sent as typed, possibly empty. Save stays disabled
                // while a weekly block has no days or a save is in progress. Once pressed, it maps
                // the toggles to "available" or "unavailable" and to "weekly" or "date".
                OutlinedTextField(value = label, onValueChange = { label = it }, label = { Text("Description (optional)") }, placeholder = { Text("Add a note") }, modifier = Modifier.fillMaxWidth(), colors = p4TextFieldColors())
            }
        },
        confirmButton = {
            Button(
                onClick = { haptics.action(); onSave(if (available) "available" else "unavailable", if (weekly) "weekly" else "date", weekdayMask, "$startTime:00", "$endTime:00", startDate, endDate, label) },
                enabled = valid && !saving,
                colors = ButtonDefaults.buttonColors(containerColor = P4Colors.slate),
            ) { if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White) else Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
