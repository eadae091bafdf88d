/*
 * Shows one thread's messages and a reply bar that sends text, a picked image, or both. Messages
 * are reloaded on a background thread whenever `threadId` or `changes` moves. The recipients are
 * loaded once per thread and drive the header, the Report link and whether Send is enabled. On
 * Send, the typed text, picture and recipients are copied, the fields are cleared, and
 * `sendChatMessage` runs on IO, reporting any error through `failedMsg`.
 */
package com.valroza.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Contacts
import com.valroza.android.core.Msg
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One thread: its messages, and a field to reply (text, or a picture as MMS). */
@Suppress("UNCHECKED_CAST")
@Composable
fun ChatScreen(threadId: Long, changes: Int, draft: String, onBack: () -> Unit, onReport: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loading marks the thread read; reloaded on every store change. Read once here, so the
    // list's count and its item content always see the same list.
    val msgs = produceState(emptyList<Msg>(), threadId, changes) {
        // Until the first load finishes the list is empty, so for a moment the screen shows no
        // messages.
        value = withContext(Dispatchers.IO) { MessagesLoader(ctx, threadId).load() }
    }.value
    // The holder is reset per thread and filled by the effect below. Until it is filled, the
    // header is blank, Report is hidden and Send stays disabled.
    val addresses = remember(threadId) { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(threadId) {
        addresses.value = withContext(Dispatchers.IO) { loadAddresses(ctx, threadId) }
    }
    // `draft` is only read when `threadId` changes. A new draft passed for the same thread is not
    // picked up.
    var body by remember(threadId) { mutableStateOf(draft) }
    var pic by remember(threadId) { mutableStateOf<Uri?>(null) }
    // Not keyed on `threadId`, so an error from one thread stays visible after switching threads,
    // until the next Send clears it.
    val failedMsg = remember { mutableStateOf("") }
    // A cancelled picker returns null, which keeps any picture already chosen.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pic = uri
    }
    val list = rememberLazyListState()
    // Keep the newest message in view.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) list.scrollToItem(msgs.lastIndex) }
    val content = MessageItemContent(msgs, ctx, addresses)

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text(
                addresses.value.joinToString(", ") { Contacts.nameFor(ctx, it) ?: Store.pretty(it) },
                color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            // Only the first recipient can be reported, so in a group the other members get no
            // Report link.
            addresses.value.firstOrNull()?.let { who ->
                Text("Report", color = C.red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onReport(who) }.padding(8.dp))
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = list,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The count, keys and content types all read the same `msgs` snapshot, so an index
            // never points past the list. The cast is what the file-level `UNCHECKED_CAST`
            // suppression covers.
            items(
                msgs.size,
                key = ItemKeyAt(NoItemKey, msgs) as (Int) -> Any,
                contentType = ContentTypeAt(NoItemKey, msgs),
            ) { i -> with(content) { invoke(i) } }
        }
        pic?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MmsImage(p)
                Text("Remove", color = C.faint, fontSize = 12.sp, modifier = Modifier.clickable { pic = null })
            }
        }
        if (failedMsg.value.isNotEmpty()) Text(failedMsg.value, color = C.red, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Photo", color = C.lilac2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }.padding(6.dp))
            OutlinedTextField(
                value = body, onValueChange = { body = it }, placeholder = { Text("Text message") },
                colors = fieldColors(), modifier = Modifier.weight(1f),
            )
            // Needs loaded recipients and either non-blank text or a picture. For example, "   "
            // with no picture keeps the button off.
            PrimaryButton("Send", enabled = addresses.value.isNotEmpty() && (body.isNotBlank() || pic != null)) {
                // Copying before clearing hands the coroutine what was typed. Clearing at once
                // also switches Send off, so a second tap can't send the same text again.
                val to = addresses.value
                val text = body
                val p = pic
                body = ""; pic = null; failedMsg.value = ""
                // The coroutine belongs to the screen's remembered scope, so it is cancelled if
                // the screen leaves composition.
                scope.launch(Dispatchers.IO) { sendChatMessage(to, p, ctx, text, failedMsg) }
            }
        }
    }
}
