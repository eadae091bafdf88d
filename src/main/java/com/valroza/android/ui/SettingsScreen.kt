/*
 * Builds the settings page from Store snapshots keyed on the changes counter passed in, so each
 * new value rereads the blocked list, the timing log and the four option flags. Setup rows take
 * their done flags from the caller's SetupState and call the matching SetupActions callbacks.
 * Option toggles write straight back through Store.setOption. The update check runs
 * fetchLatestBuild on the IO dispatcher and compares the result with the last part of the
 * installed version. When a newer build exists, it shows buttons for the two download links from
 * Updates.
 */
package com.valroza.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Store
import com.valroza.android.core.Updates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Setup steps, options, blocked numbers, the WhatsApp timing log, Premium and updates. */
@Composable
fun SettingsScreen(changes: Int, setup: SetupState, actions: SetupActions, version: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-read on every store change, so an unblock or a new timing shows at once.
    val blocked = remember(changes) { Store.blockedNumbers() }
    val timings = remember(changes) { Store.timings() }
    // Store's options are plain fields: read here, keyed on changes, so a save redraws the card.
    val (blockListed, silenceUnknown, textShield, checkWhatsApp) =
        remember(changes) { listOf(Store.blockListed, Store.silenceUnknown, Store.textShield, Store.checkWhatsApp) }
    // The update-check state is not keyed on changes, so a store change during a check does not
    // wipe its message.
    var updateMsg by remember { mutableStateOf("") }
    var newer by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)

        // ---- Setup steps ----
        SectionLabel("Setup")
        CardBox {
            // Each step shows its action button only while its SetupState flag is false. Once the
            // step is done, only the On pill remains.
            SetupStep("Call screening", "Checks every incoming call", setup.callShield, "Turn on", actions.requestCallScreening)
            SetupStep("Text checks", "Reads texts shown by your messaging apps", setup.textShield, "Allow", actions.openNotificationListener)
            SetupStep("Contacts", "Your contacts always get through", setup.contacts, "Allow", actions.requestContacts)
            SetupStep("Alerts", "Lets SAIDAH warn you", setup.alerts, "Turn on", actions.requestNotifications)
            SetupStep("Full messaging", "SAIDAH as your texting app stops scam texts before they arrive",
                setup.fullFilter, "Switch", actions.switchToMessaging)
            GhostButton("Open default apps", Modifier.fillMaxWidth(), onClick = actions.openDefaultAppsSettings)
            GhostButton("Open SAIDAH app info", Modifier.fillMaxWidth(), onClick = actions.openAppSettings)
        }

        // ---- Options ----
        SectionLabel("Options")
        CardBox {
            ToggleRow("Block listed numbers", "Blocks numbers on your block list and known scam numbers",
                blockListed) { Store.setOption("blockListed", it) }
            ToggleRow("Silence unknown callers", "Calls from numbers not in your contacts don't ring",
                silenceUnknown) { Store.setOption("silenceUnknown", it) }
            ToggleRow("Text Shield", "Moves scam texts from strangers to the Scam folder",
                textShield) { Store.setOption("textShield", it) }
            ToggleRow("Check WhatsApp", "Also checks messages shown by WhatsApp",
                checkWhatsApp) { Store.setOption("checkWhatsApp", it) }
        }

        // ---- Blocked numbers ----
        SectionLabel("Blocked numbers")
        CardBox {
            if (blocked.isEmpty()) Text("No blocked numbers.", color = C.muted, fontSize = 13.sp)
            // Each entry is destructured into a number and a reason. A blank reason leaves out the
            // second line.
            blocked.forEach { (number, reason) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(Store.pretty(number), color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        if (reason.isNotBlank()) Text(reason, color = C.muted, fontSize = 12.sp)
                    }
                    Text("Unblock", color = C.lilac2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { Store.unblock(number) }.padding(8.dp))
                }
            }
        }

        // ---- WhatsApp timing log (kept in memory only) ----
        if (timings.isNotEmpty()) {
            SectionLabel("WhatsApp timing")
            CardBox {
                timings.forEach { t ->
                    Column {
                        Text("${t.sender} · ${t.verdict}", color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // Seconds from the message to its notification, and from there to the check.
                        Text("${clockTime(t.messageAt)} · posted +${(t.postedAt - t.messageAt) / 1000}s · " +
                            "checked +${(t.seenAt - t.postedAt) / 1000}s · ${t.app}", color = C.faint, fontSize = 11.sp)
                    }
                }
            }
        }

        // ---- Premium ----
        SectionLabel("Premium")
        PremiumCard()

        // ---- App version and updates ----
        SectionLabel("About")
        CardBox {
            // An empty version string shows as a question mark.
            Text("SAIDAH Shield ${version.ifEmpty { "?" }}", color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            GhostButton(if (checking) "Checking…" else "Check for updates", Modifier.fillMaxWidth()) {
                // GhostButton has no enabled flag, so this early return is what stops a second tap
                // from starting a parallel check.
                if (checking) return@GhostButton
                // Old results are cleared first, so a previous message or the download buttons do
                // not linger during the new check.
                checking = true; updateMsg = ""; newer = false
                scope.launch {
                    val latest = withContext(Dispatchers.IO) { fetchLatestBuild() }
                    // Only the last number of "1.0.N" is compared, as Updates reads it.
                    val mine = version.substringAfterLast('.').toIntOrNull() ?: 0
                    checking = false
                    // A null from fetchLatestBuild means the check failed, and it never counts as
                    // newer.
                    newer = latest != null && latest > mine
                    updateMsg = when {
                        latest == null -> "Couldn't check for updates. Check your internet."
                        newer -> "Version 1.0.$latest is available."
                        else -> "You have the latest version (1.0.$latest)."
                    }
                }
            }
            if (updateMsg.isNotEmpty()) Text(updateMsg, color = if (newer) C.amber else C.muted, fontSize = 13.sp)
            if (newer) {
                // Both links open in whichever app handles a view intent for them.
                PrimaryButton("Download full version", Modifier.fillMaxWidth()) { open(ctx, Updates.FULL_APK_URL) }
                GhostButton("Download standard version", Modifier.fillMaxWidth()) { open(ctx, Updates.STANDARD_APK_URL) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** One setup step: what it does, whether it is done, and the button that does it. */
@Composable
private fun SetupStep(title: String, desc: String, done: Boolean, action: String, onClick: () -> Unit) {
    // The text column takes the remaining width through weight, which pushes the button to the
    // row's end. When done is true, no button is drawn.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (done) Pill("On", C.greenBg, C.green) else Pill("Off", C.amberBg, C.amber)
            }
            Text(desc, color = C.muted, fontSize = 12.sp)
        }
        if (!done) GhostButton(action, onClick = onClick)
    }
}

/** Opens a download link in the browser; a missing browser is ignored. */
private fun open(ctx: android.content.Context, url: String) {
    // Every Exception is caught, not just a missing handler, so the tap simply does nothing on any
    // failure to start the activity.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
}
