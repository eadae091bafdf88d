/*
 * Shows the home screen: setup status, a summary of the last phone scan, and buttons into the
 * other screens. The scan summary, identity flag and VPN availability are each read during
 * composition and kept until `changes` moves, so a finished scan shows on the next store change.
 * The status card depends only on `setup.missing`. Every button navigates by passing a route name
 * to `onScreen`, except "Report a number", which calls `onReport` with an empty number.
 */
package com.valroza.android.ui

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.IdentityApi
import com.valroza.android.core.PhoneScan
import com.valroza.android.core.Vpn

/** Protection status, the last phone scan and the ways into the other tools. */
@Composable
fun HomeScreen(
    changes: Int,
    setup: SetupState,
    version: String,
    onScreen: (String) -> Unit,
    onReport: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Re-read on every store change, so a finished scan or a refreshed flag shows here.
    val last = remember(changes) { PhoneScan.lastReport(ctx) }
    // The identity and VPN flags only decide whether their tool buttons appear further down.
    val identity = remember(changes) { IdentityApi.enabledCached(ctx) }
    val vpn = remember(changes) { Vpn.available(ctx) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SAIDAH Shield", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f))
            // An empty version string hides the label entirely.
            if (version.isNotEmpty()) Text(version, color = C.faint, fontSize = 12.sp)
        }

        // ---- Protection status ----
        val missing = setup.missing
        // Any missing step above zero turns the card amber and swaps in the "Finish setup" button.
        CardBox(accent = if (missing == 0) C.green else C.amber) {
            if (missing == 0) {
                Text("You're protected", color = C.green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Calls and texts are checked.", color = C.muted, fontSize = 13.sp)
            } else {
                // Singular only for exactly one, e.g. 1 gives "1 setup step missing" and 3 gives
                // "3 setup steps missing".
                Text("$missing setup step${if (missing == 1) "" else "s"} missing",
                    color = C.amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Finish setup so SAIDAH can check your calls and texts.", color = C.muted, fontSize = 13.sp)
                PrimaryButton("Finish setup", Modifier.fillMaxWidth()) { onScreen("settings") }
            }
        }

        // ---- Last phone scan ----
        CardBox {
            Text("Phone scan", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (last == null) {
                Text("Your phone hasn't been scanned yet.", color = C.muted, fontSize = 13.sp)
            } else {
                // The last report unpacks into its time and its number of findings.
                val (time, count) = last
                // A count of 0 reads "nothing found" in green. 1 reads "1 finding" and 2 reads "2
                // findings", both in amber.
                Text("Last scan ${shortTime(time)} · " +
                    if (count == 0) "nothing found" else "$count finding${if (count == 1) "" else "s"}",
                    color = if (count == 0) C.green else C.amber, fontSize = 13.sp)
            }
            // Both labels open the same "scan" route; only the wording depends on whether a scan
            // exists.
            GhostButton(if (last == null) "Scan my phone" else "Scan again", Modifier.fillMaxWidth()) { onScreen("scan") }
        }

        // ---- Tools ----
        SectionLabel("Tools", Modifier.padding(top = 4.dp))
        GhostButton("Check a number or link", Modifier.fillMaxWidth()) { onScreen("check") }
        // Unlike the Calls and Check screens, no number is passed here.
        GhostButton("Report a number", Modifier.fillMaxWidth()) { onReport("") }
        GhostButton("Emergency contacts", Modifier.fillMaxWidth(), color = C.red) { onScreen("emergency") }
        // Shown only when the service says so.
        if (identity) GhostButton("Identity check", Modifier.fillMaxWidth()) { onScreen("identity") }
        // Appears only when `Vpn.available` returned true at the last store change.
        if (vpn) GhostButton("VPN", Modifier.fillMaxWidth()) { onScreen("vpn") }
        Spacer(Modifier.height(8.dp))
    }
}
