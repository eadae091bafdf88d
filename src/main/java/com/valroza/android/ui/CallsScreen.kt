/*
 * Lists every call event from Store, each tinted by the action taken, with its label, reasons and
 * time. For calls whose caller is a number, the card also offers Report, a Block or Unblock toggle
 * and an add-contact chip. Both the call list and the blocked set are cached against `changes`, so
 * a tap on Block writes to Store at once but the label only flips once `changes` moves and the set
 * is read again.
 */
package com.valroza.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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

/** Calls tab: every screened call with what was done and why. */
@Composable
fun CallsScreen(changes: Int, onReport: (String) -> Unit) {
    // Re-read on every store change, so a new call or a block shows at once.
    val calls = remember(changes) { Store.events().filter { it.kind == "call" } }
    // The blocked set is matched against `Store.norm(e.who)`, not the raw text, so a number typed
    // with spaces or a prefix still finds its entry.
    val blocked = remember(changes) { Store.blockedNumbers() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Calls", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        if (calls.isEmpty()) Text("No calls checked yet.", color = C.muted, fontSize = 13.sp)
        // Cards follow the order `Store.events()` returns; nothing here sorts them. Any action
        // other than "blocked" or "silenced" falls through to the green pair.
        calls.forEach { e ->
            val (bg, fg) = when (e.action) {
                "blocked" -> C.redBg to C.red
                "silenced" -> C.amberBg to C.amber
                else -> C.greenBg to C.green
            }
            CardBox {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(e.who, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Only the first letter is raised, e.g. "silenced" shows as "Silenced".
                    Pill(e.action.replaceFirstChar { it.uppercase() }, bg, fg)
                }
                Text(e.label, color = C.muted, fontSize = 13.sp)
                e.reasons.forEach { Text("• $it", color = C.faint, fontSize = 12.sp) }
                Text(shortTime(e.time), color = C.faint, fontSize = 11.sp)
                // A contact's name or a private caller has no number to act on.
                if (Store.looksLikeNumber(e.who)) {
                    // One flag drives the link text, its colour and which Store call the tap
                    // makes, so the three always agree.
                    val isBlocked = Store.norm(e.who) in blocked
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("Report", color = C.lilac2, fontSize = 12.sp,
                            modifier = Modifier.clickable { onReport(e.who) }.padding(vertical = 4.dp))
                        Text(if (isBlocked) "Unblock" else "Block", color = if (isBlocked) C.lilac2 else C.red, fontSize = 12.sp,
                            modifier = Modifier.clickable {
                                // A block made here uses the fixed reason "Blocked by you". The
                                // label does not change until `blocked` is read again on the next
                                // store change.
                                if (isBlocked) Store.unblock(e.who) else Store.block(e.who, "Blocked by you")
                            }.padding(vertical = 4.dp))
                        AddContactChip(e.who)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
