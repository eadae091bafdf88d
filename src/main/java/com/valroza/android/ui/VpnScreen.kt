/*
 * Builds a Compose screen that shows an upgrade card when the stored key is not premium, and
 * otherwise a round toggle that connects or disconnects the tunnel through a chosen server. On
 * first composition a launched effect refreshes the connection state and loads the server list off
 * the main thread, picking a default when the saved choice is not in it. When connected, a tap on
 * the toggle disconnects. Otherwise it asks the platform whether VPN consent is needed, launches
 * the consent dialog if so, and only then calls doConnect. The toggle, the consent callback and
 * doConnect share the busy, msg and pick state holders, so the UI reflects progress and errors
 * from any path.
 */
package com.valroza.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.PremiumKey
import com.valroza.android.core.Vpn
import com.valroza.android.core.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VPN screen.
 *  - free users: a card pointing to the Premium plans;
 *  - premium users: a Connect button that starts the VpnService tunnel
 *    through the chosen server location.
 */
@Composable
fun VpnScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so every change to the shared connection flag recomposes the
    // toggle's ring, labels and the location rows' clickability.
    val connected by Vpn.connected.collectAsState()

    // Null means the list has not arrived yet or failed to load. An empty list means no locations
    // came back, and the Location section renders these two cases differently.
    val servers = remember { mutableStateOf<List<VpnServer>?>(null) }
    // Seeded once from the last saved server id. It may be empty, in which case the toggle stays
    // disabled until a location is picked or defaulted.
    val pick = remember { mutableStateOf(Vpn.lastServer(ctx)) }
    // True while a connect or disconnect is in flight. It disables the toggle and switches its
    // ring and label to the working state.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // Read once for the lifetime of this composition, so a key change made elsewhere only shows
    // after the screen leaves and re-enters composition.
    val premium = remember { PremiumKey.load(ctx).premium }

    // Android shows its own "allow VPN?" consent dialog; if the user approves,
    // we then do the actual connect.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) doConnect(scope, busy, msg, ctx, pick)
        else msg.value = "Android needs your OK to start the VPN."
    }

    // Keyed on Unit, so this runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        Vpn.refreshState(ctx)
        // The network call runs on the IO dispatcher. The state assignments after it run back in
        // the effect's own context.
        val list = withContext(Dispatchers.IO) { Vpn.servers(ctx) }
        servers.value = list
        if (list != null) {
            // Keeps the saved choice when it is still listed. Otherwise it falls back to the first
            // online server, then to the first server of any status. Example: if the saved id is
            // absent and the list is [A offline, B online], the pick is B. An empty list gives "".
            if (list.none { it.id == pick.value }) {
                pick.value = (list.firstOrNull { it.online } ?: list.firstOrNull())?.id.orEmpty()
            }
        } else {
            // Only a null list counts as a load failure. The message is displayed only in the
            // premium branch, above the location list.
            msg.value = "Couldn't load VPN locations. Check your internet."
        }
    }

    // Declared locally so it can reach consent, scope and the state holders. The clickable guard
    // means it only runs when not busy and a location is picked.
    fun onToggle() {
        if (connected) {
            // Set before launching so a second tap cannot start another disconnect. It is cleared
            // when the IO work returns.
            busy.value = true
            scope.launch {
                withContext(Dispatchers.IO) { Vpn.disconnect(ctx.applicationContext) }
                busy.value = false
            }
        } else {
            // prepare returns an Intent when the user has not yet granted this app VPN permission,
            // and null when permission is already in place, letting the connect proceed directly.
            val prep = VpnService.prepare(ctx)
            if (prep != null) consent.launch(prep) else doConnect(scope, busy, msg, ctx, pick)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = C.text) }
            Text("ACME VPN", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Pill("Premium", Color(0xFF3A2A08), C.amber)
        }

        // Non-premium users see only the header and this card. The toggle, location list and
        // feature list are never composed for them.
        if (!premium) {
            // Free users: a card pointing to the Premium plans.
            CardBox(accent = C.amber) {
                Text("The VPN comes with Premium", color = C.amber, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Hide your internet traffic on public Wi-Fi and keep websites from seeing where you are. " +
                        "One Premium key covers your PC and phone.",
                    color = C.muted, fontSize = 13.sp,
                )
                PrimaryButton("See plans", modifier = Modifier.fillMaxWidth(), Color(0xFFD97706)) {
                    // Starting the activity can throw when no app handles the view intent. The
                    // exception is swallowed, so the tap simply does nothing.
                    try {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://vpn-vendor.example/pricing.php"),
                            ),
                        )
                    } catch (_: Exception) {}
                }
            }
        } else {
            // Connect button
            val ring = when {
                // Connected takes precedence over busy for the ring, while the label below checks
                // busy first. During a disconnect, the ring therefore keeps the connected colour
                // while the text reads Working….
                connected -> C.green
                busy.value -> C.purple2
                else -> C.border2
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Click is enabled only when idle and a server id is picked, which keeps onToggle
                // and doConnect from running with an empty id.
                Box(
                    modifier = Modifier.size(180.dp).clip(CircleShape)
                        .border(12.dp, ring, CircleShape)
                        .clickable(enabled = !busy.value && pick.value.isNotEmpty()) { onToggle() },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            when {
                                busy.value -> "Working…"
                                connected -> "Protected"
                                else -> "Connect"
                            },
                            color = if (connected) C.green else C.text,
                            fontSize = 24.sp, fontWeight = FontWeight.Black,
                        )
                        Text(if (connected) "Tap to turn off" else "Tap to turn on", color = C.muted, fontSize = 12.sp)
                    }
                }
            }

            // Shows consent refusals, load failures and connect errors. doConnect clears it at the
            // start of each attempt.
            if (msg.value.isNotEmpty()) {
                Text(msg.value, color = C.amber, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }

            SectionLabel("Location")
            val list = servers.value
            when {
                list == null -> {
                    Text("Loading locations…", color = C.muted, fontSize = 13.sp)
                }
                list.isEmpty() -> {
                    Text("VPN locations are being set up. Check back soon.", color = C.muted, fontSize = 13.sp)
                }
                else -> {
                    list.forEach { s ->
                        val selected = s.id == pick.value
                        // A row can be selected only while disconnected and only if its server is
                        // online. An offline server can still appear selected when the effect's
                        // fallback picked it because none was online.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (selected) Color(0xFF1A1430) else C.card)
                                .border(if (selected) 2.dp else 1.dp, if (selected) C.purple2 else C.border, RoundedCornerShape(14.dp))
                                .clickable(enabled = !connected && s.online) { pick.value = s.id }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(s.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                if (s.location.isNotBlank()) Text(s.location, color = C.muted, fontSize = 12.sp)
                            }
                            if (s.online) Pill("Online", C.greenBg, C.green)
                            else Pill("Offline", C.redBg, C.red)
                        }
                    }
                }
            }

            // Location rows are locked while connected, so this hint spells out the off, pick, on
            // sequence.
            if (connected) {
                Text("Change location: turn the VPN off, pick a place, turn it on.", color = C.faint, fontSize = 12.sp)
            }

            CardBox {
                FeatureRow("Encrypts your traffic end-to-end")
                FeatureRow("Works on every network you use")
                FeatureRow("No logs of what you browse")
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Shared by the toggle and the consent callback, so both paths connect the same way once
 * permission is settled.
 */
private fun doConnect(scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, ctx: Context, pick: MutableState<String>) {
    // Marks work in progress and clears any earlier message before the coroutine starts, so the
    // toggle is disabled immediately.
    busy.value = true; msg.value = ""
    scope.launch {
        // pick.value is read when this block runs, not when doConnect was called. The result is an
        // error string or null, and null is treated as success.
        val err = withContext(Dispatchers.IO) { Vpn.connect(ctx.applicationContext, pick.value) }
        busy.value = false
        // A null result leaves the message empty. A non-null one is displayed under the toggle.
        msg.value = err ?: ""
    }
}
