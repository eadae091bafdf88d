/*
 * Explains full messaging and offers one main button that calls requestSmsRole, leaving the actual
 * request to the caller. When the caller passes needFallback, an amber card adds
 * SwitchScreenActions with shortcuts to the app info page and the default apps settings. The
 * screen holds no state of its own, so what it shows depends only on its parameters.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Switch to full messaging: ask to become the texting app, with help when Android refuses. */
@Composable
fun SwitchScreen(
    onBack: () -> Unit,
    needFallback: Boolean,
    openDefaultAppsSettings: () -> Unit,
    openAppSettings: () -> Unit,
    requestSmsRole: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Full messaging", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Text(
            "As your texting app, SAIDAH checks every text before it reaches your inbox. " +
                "Scam texts from strangers go to the Scam folder and never ring.",
            color = C.muted, fontSize = 13.sp,
        )
        // This button stays on screen when the fallback card appears, so the user can try the
        // request again.
        PrimaryButton("Make SAIDAH my texting app", Modifier.fillMaxWidth(), onClick = requestSmsRole)
        // Offered only after Android refused the switch.
        if (needFallback) {
            CardBox(accent = C.amber) {
                // The callbacks are renamed on the way through: openAppSettings becomes
                // openAppInfo and openDefaultAppsSettings becomes openDefaultApps, so keep the
                // pairs matched when editing.
                SwitchScreenActions(openAppInfo = openAppSettings, openDefaultApps = openDefaultAppsSettings)
            }
        }
    }
}
