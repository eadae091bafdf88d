/*
 * Lists the Store events whose kind is "text" as flagged texts. A warning card appears while
 * setup.textShield is off, and a prompt offers the switch to full messaging. Navigation leaves
 * through onScreen with route strings such as "settings" and "switch", and reporting leaves
 * through onReport with the sender. Each card is coloured by its level and shows the detail passed
 * through linked, the reasons and the time. Removal goes through Store.removeEvent, and the card
 * disappears once a new changes value rereads the list.
 */
package com.valroza.android.ui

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Store

/** Texts tab while SAIDAH is not the texting app: the texts flagged in other apps. */
@Composable
fun TextsScreen(changes: Int, setup: SetupState, onScreen: (String) -> Unit, onReport: (String) -> Unit) {
    // Re-read on every store change, so a new flag or a removal shows at once.
    val flagged = remember(changes) { Store.events().filter { it.kind == "text" } }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Texts", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)

        // Without notification access no text from another app is checked.
        if (!setup.textShield) {
            CardBox(accent = C.amber) {
                Text("Text checks are off", color = C.amber, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("Allow SAIDAH to read notifications so it can check texts in your messaging apps.",
                    color = C.muted, fontSize = 13.sp)
                GhostButton("Open Settings", Modifier.fillMaxWidth()) { onScreen("settings") }
            }
        }

        CardBox {
            Text("Stop scam texts before they arrive", color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Make SAIDAH your texting app and scam texts go to the Scam folder instead of your inbox.",
                color = C.muted, fontSize = 13.sp)
            PrimaryButton("Switch to full messaging", Modifier.fillMaxWidth()) { onScreen("switch") }
        }

        SectionLabel("Flagged texts", Modifier.padding(top = 4.dp))
        if (flagged.isEmpty()) Text("No flagged texts yet.", color = C.muted, fontSize = 13.sp)
        flagged.forEach { e ->
            val red = e.level >= 2
            CardBox(accent = if (red) C.red else null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(e.who, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The pill shows the event's own label, so the wording comes from whatever
                    // created the event, and only its colour is decided here.
                    Pill(e.label, if (red) C.redBg else C.amberBg, if (red) C.red else C.amber)
                }
                // Risky links are switched off before the body is shown.
                if (e.detail.isNotEmpty()) Text(linked(e.detail).first, color = C.muted, fontSize = 13.sp)
                e.reasons.forEach { Text("• $it", color = C.faint, fontSize = 12.sp) }
                Text(shortTime(e.time), color = C.faint, fontSize = 11.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Only a sender that is a number can be reported.
                    if (Store.looksLikeNumber(e.who)) {
                        Text("Report sender", color = C.lilac2, fontSize = 12.sp,
                            modifier = Modifier.clickable { onReport(e.who) }.padding(vertical = 4.dp))
                    }
                    // Remove passes only the event id to Store.removeEvent. The list here is not
                    // edited directly, so it changes only on the reread driven by changes.
                    Text("Remove", color = C.faint, fontSize = 12.sp,
                        modifier = Modifier.clickable { Store.removeEvent(e.id) }.padding(vertical = 4.dp))
                }
            }
        }

        // CallToCheck gets the same route callback as the Settings and Switch buttons above.
        CallToCheck(go = onScreen)
        Spacer(Modifier.height(8.dp))
    }
}
