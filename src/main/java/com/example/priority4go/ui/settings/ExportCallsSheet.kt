/*
 * Shows a bottom sheet for exporting calls and starts the file download. The chosen period and
 * format live in local Compose state, and `busy` and `error` are read from the `AdminViewModel`
 * flows. Confirming calls `exportCalls` with the period's day count. Its callback receives a URL,
 * passes it to `enqueueDownload`, and only then dismisses the sheet. `enqueueDownload` checks the
 * URL, builds a `DownloadManager` request with a file name made from the period and format, adds
 * the session cookie when there is one, and reports the outcome with toasts.
 */
package com.example.priority4go.ui.settings

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.priority4go.core.model.ExportFormat
import com.example.priority4go.core.model.ExportRange
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/**
 * Export calls sheet. Pick a period and a format, then confirm: the view model
 * resolves the export URL, which is handed to DownloadManager and saved to the
 * app's external-files directory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportCallsSheet(
    onDismiss: () -> Unit,
    viewModel: AdminViewModel,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // `busy` both disables the export button and swaps its label. Lifecycle-aware collection stops
    // reading the flows while the screen is below the started state.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()

    // `remember` keeps these choices across recompositions, but they return to `MONTH` and `CSV`
    // each time the sheet re-enters composition.
    var range by remember { mutableStateOf(ExportRange.MONTH) }
    var format by remember { mutableStateOf(ExportFormat.CSV) }

    // With `skipPartiallyExpanded` the sheet opens straight to full height instead of stopping at
    // a half-height step.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Export Calls", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

            if (error != null) {
                // The elvis is needed because a delegated `by` property cannot be smart-cast after
                // the null check.
                Text(error ?: "", color = P4Colors.brandRed, style = MaterialTheme.typography.bodySmall)
            }

            Text("Period", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // `YEAR` is labelled "1 yr", and every other range shows its day count, so a range
                // with 30 days reads "30d".
                ExportRange.entries.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = option == range,
                        onClick = {
                            haptics.tap()
                            range = option
                        },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = ExportRange.entries.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = P4Colors.slate,
                            activeContentColor = Color.White,
                            activeBorderColor = P4Colors.slate,
                        ),
                    ) { Text(if (option == ExportRange.YEAR) "1 yr" else "${option.days}d", maxLines = 1, style = MaterialTheme.typography.labelLarge) }
                }
            }

            Text("Format", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // `itemShape` uses index and count to round only the outer corners of the first
                // and last buttons, so the row reads as one control.
                ExportFormat.entries.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = option == format,
                        onClick = {
                            haptics.tap()
                            format = option
                        },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = ExportFormat.entries.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = P4Colors.slate,
                            activeContentColor = Color.White,
                            activeBorderColor = P4Colors.slate,
                        ),
                    ) { Text(option.label, maxLines = 1, style = MaterialTheme.typography.labelLarge) }
                }
            }

            // Because the button is disabled while `busy` is true, repeated taps cannot start a
            // second export while one is being prepared.
            Button(
                onClick = {
                    haptics.action()
                    viewModel.exportCalls(range.days, format) { url ->
                        enqueueDownload(context, url, range, format)
                        // Dismissal happens only inside the callback, so the sheet stays open,
                        // able to show `error`, until a URL arrives. `enqueueDownload` runs first
                        // and reports its own failures by toast.
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = P4Colors.slate),
            ) {
                Text(if (busy) "Preparing…" else "Export ${range.label.lowercase()}")
            }
        }
    }
}

/**
 * Hand the resolved export URL to the platform download manager, saving into the
 * app's external-files directory. The session cookie is attached when present.
 */
private fun enqueueDownload(context: Context, url: String, range: ExportRange, format: ExportFormat) {
    // Any exception thrown while parsing becomes null, which the check below then rejects.
    val uri = runCatching { Uri.parse(url) }.getOrNull()
    // The `!= true` test also rejects a null scheme. A relative path such as "/export" therefore
    // fails, while both "http" and "https" URLs pass.
    if (uri == null || uri.scheme?.startsWith("http") != true) {
        Toast.makeText(context, "The export link was not usable.", Toast.LENGTH_LONG).show()
        return
    }
    // For a 30-day range whose `serverValue` is "csv", the name is "priority4-calls-30d.csv". The
    // same name serves as the notification title and the saved file name.
    val fileName = "priority4-calls-${range.days}d.${format.serverValue}"
    // A null directory type places the file at the root of the app's external-files directory.
    val request = DownloadManager.Request(uri)
        .setTitle(fileName)
        .setDescription("Priority4 call export")
        .setMimeType(format.mimeType)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, null, fileName)
    // Adding the Cookie header lets the download request carry the same session as the app's
    // client. When no session cookie exists, the header is simply left out.
    P4Client.get(context).sessionCookieHeader()?.let { request.addRequestHeader("Cookie", it) }
    // The safe cast returns null instead of throwing when the service is missing or of another
    // type.
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
    if (manager == null) {
        Toast.makeText(context, "Downloads are unavailable on this device.", Toast.LENGTH_LONG).show()
        return
    }
    // The download ID returned by `enqueue` is discarded, so progress and completion surface only
    // through the system notification.
    manager.enqueue(request)
    Toast.makeText(context, "Export downloading…", Toast.LENGTH_SHORT).show()
}
