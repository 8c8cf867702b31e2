/*
 * Stands in for Catch while the microphone isn't granted: it says why the app listens and offers
 * one button, which asks for the permission or, once the user has refused it for good, opens the
 * app's settings page where only the user can turn it on.
 */
package com.melbetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Explains the microphone and asks for it. With [permanentlyDenied] the system no longer shows its
 * prompt, so the button calls [onOpenSettings] instead of [onRequest].
 */
@Composable
fun PermissionScreen(
    permanentlyDenied: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Microphone needed", style = MaterialTheme.typography.titleLarge)
        Text(
            "Catch listens to the microphone to hear the chords you play, log them and record " +
                "the take.",
            textAlign = TextAlign.Center,
        )
        if (permanentlyDenied) {
            // The system prompt won't appear again; the switch is in the app's settings.
            Text(
                "Microphone access was turned off. Allow it under Permissions in the app's settings.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.outline,
            )
            Button(onClick = onOpenSettings) { Text("Open settings") }
        } else {
            Button(onClick = onRequest) { Text("Allow microphone") }
        }
    }
}
