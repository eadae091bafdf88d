/*
 * Shows either the conversation list or the Scam folder in one scrolling list, switched by
 * `openScam`. `openScam` starts from `scamMode`. When the folder is opened in place from the
 * summary card, a back arrow and the system back gesture both return to the list. When the folder
 * was opened directly through its route, both are left to the caller. Conversations load on IO and
 * the stopped texts are read from Store, both again each time `refresh` changes.
 */
package com.valroza.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Convo
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The conversation list (default SMS app), or the Scam folder in [scamMode]. */
@Composable
fun MessagesScreen(
    refresh: Int,
    scamMode: Boolean,
    onOpenThread: (Long) -> Unit,
    onOpenScam: (Long) -> Unit,
    onNewChat: () -> Unit,
) {
    val ctx = LocalContext.current
    // Reloaded off the main thread on every store change.
    val convos by produceState(emptyList<Convo>(), refresh) {
        // `ConversationLoader(ctx)` is the block `withContext` runs. Until it returns, the list is
        // empty and "No conversations yet." shows.
        value = withContext(Dispatchers.IO, ConversationLoader(ctx))
    }
    // Read during composition, not off the main thread like the conversations.
    val scams = remember(refresh) { Store.scamTexts() }
    // Counts texts from the last 7 × 86,400,000 ms (seven days), measured from the time of each
    // recomposition. A text from eight days ago is not counted.
    val weekCount = scams.count { it.time >= System.currentTimeMillis() - 7 * 86_400_000L }
    // The summary card opens the folder in place; the "scam" route opens it directly.
    val openScam = remember(scamMode) { mutableStateOf(scamMode) }
    // Enabled only for a folder opened in place. On the scam route, back is left to the caller.
    BackHandler(enabled = openScam.value && !scamMode) { openScam.value = false }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (openScam.value) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!scamMode) IconButton(onClick = { openScam.value = false }) { BackArrow() }
                    Text("Scam folder", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                    // After "Clear all", the list keeps showing the old texts until `refresh`
                    // changes and `Store.scamTexts()` is read again.
                    if (scams.isNotEmpty()) Text("Clear all", color = C.red, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { Store.clearScamTexts() }.padding(8.dp))
                }
                // In the folder the summary always shows, even with no texts. In the list view it
                // shows only when there are stopped texts.
                ScamWeekSummary(openScam, weekCount)
            }
            if (scams.isEmpty()) item {
                Text("No stopped texts.", color = C.muted, fontSize = 14.sp)
            }
            // Keyed by text id. Ids must be unique, since LazyColumn rejects duplicate keys.
            items(scams, key = { it.id }) { t ->
                CardBox(Modifier.clickable(onClick = ScamOpenAction(onOpenScam, t)),
                    accent = if (t.level >= 2) C.red else C.amber) {
                    // A level of 2 or more gives a red accent and passes true. Lower levels, such
                    // as 1, get amber and false. The card body is built as a function and applied
                    // to the CardBox scope.
                    ScamCardContent(t, ctx, t.level >= 2)(this)
                }
            }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Messages", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                    PrimaryButton("New chat", onClick = onNewChat)
                }
                if (scams.isNotEmpty()) ScamWeekSummary(openScam, weekCount)
            }
            if (convos.isEmpty()) item {
                Text("No conversations yet.", color = C.muted, fontSize = 14.sp)
            }
            // Keyed by thread id, so a row keeps its place and state when the list reloads in a
            // new order.
            items(convos, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = ConvoOpener(onOpenThread, c)).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Unread marker.
                    Box(Modifier.size(8.dp).background(if (c.unread) C.purple2 else C.bg, CircleShape))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.name, color = C.text, fontSize = 15.sp, maxLines = 1,
                                fontWeight = if (c.unread) FontWeight.Bold else FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text(shortTime(c.date), color = C.faint, fontSize = 11.sp)
                        }
                        // Unread threads show their snippet in the main text colour, and read ones
                        // show it muted.
                        Text(c.snippet, color = if (c.unread) C.text else C.muted, fontSize = 13.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
