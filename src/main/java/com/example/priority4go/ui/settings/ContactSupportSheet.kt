/*
 * Shows a modal bottom sheet where the user writes a subject and a message, then sends them
 * through AdminViewModel.contactSupport. The typed text lives in local remembered state, while the
 * ViewModel's busy and error flows drive the send button and an inline error line. The callback
 * passed to contactSupport shows a toast and closes the sheet through onDismiss. SupportField
 * draws the two bordered inputs with their placeholders.
 */
package com.example.priority4go.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.priority4go.ui.components.rememberHaptics
import com.example.priority4go.ui.theme.P4Colors

/** Sheet for drafting and sending a support message. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactSupportSheet(onDismiss: () -> Unit, viewModel: AdminViewModel) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // Both flows are collected with lifecycle awareness, so they only update while the host
    // lifecycle is at least started.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()

    // These use remember rather than rememberSaveable, so a draft survives recomposition but is
    // lost once the sheet leaves composition.
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Blank checks ignore whitespace: a subject of "  " with a body of "hi" keeps the button
    // disabled. Disabling while busy also blocks repeat sends during a request.
    val canSend = subject.isNotBlank() && body.isNotBlank() && !busy
    // Skipping the partially expanded state opens the sheet fully, so both fields and the button
    // are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The imePadding modifier lifts the content above the on-screen keyboard, and
        // navigationBarsPadding keeps the button clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Contact Support", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "Your name, FF number and agency are attached automatically.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This line appears only while the ViewModel reports a non-null error.
            error?.let { Text(it, color = P4Colors.brandRed, style = MaterialTheme.typography.bodySmall) }

            SupportField(subject, { subject = it }, "Subject")
            SupportField(body, { body = it }, "What's going on?", minHeight = 120.dp)

            // Both fields are trimmed before sending, so "  Hi  " goes out as "Hi".
            Button(
                onClick = {
                    haptics.action()
                    viewModel.contactSupport(subject.trim(), body.trim()) {
                        // This runs only when contactSupport invokes its callback, and onDismiss
                        // is called only after the toast.
                        Toast.makeText(context, "Message sent.", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSend,
                colors = ButtonDefaults.buttonColors(containerColor = P4Colors.slate),
            ) { Text(if (busy) "Sending…" else "Send") }
        }
    }
}

/**
 * The text field is wrapped in a rounded, bordered box with a placeholder. The default 48.dp
 * minimum height suits one line, and the body field passes 120.dp to get a taller area.
 */
@Composable
private fun SupportField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minHeight: Dp = 48.dp,
) {
    val shape = RoundedCornerShape(12.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
        cursorBrush = SolidColor(P4Colors.slate),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest, shape)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder shows only when the value is empty, not merely blank, so a
                // single space hides it. It is drawn before inner(), so the editable text layers
                // on top within the Box.
                if (value.isEmpty()) Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Start)
                inner()
            }
        },
    )
}
