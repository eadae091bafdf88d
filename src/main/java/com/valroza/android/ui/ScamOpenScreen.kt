/*
 * Shows one text held in the Scam folder, looked up by id from Store. The sender is shown by
 * contact name when one is found, else as a formatted number. From here the user can report the
 * sender, add them as a contact, start a check, move the text into the normal inbox, or delete it.
 * Moving writes the text through Inbox.store on the IO dispatcher and removes the scam entry only
 * after that call returns. Deleting just removes the entry.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Contacts
import com.valroza.android.core.Inbox
import com.valroza.android.core.ScamText
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One stopped text from the Scam folder: why it was stopped, and what to do with it. */
@Composable
fun ScamOpenScreen(id: Long, onBack: () -> Unit, onReport: (String) -> Unit, onScreen: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once per id and not re-read on store changes, so the screen keeps the text it
    // opened with. A null result means nothing is stored under that id.
    val s = remember(id) { Store.scamText(id) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Stopped text", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        if (s == null) {
            Text("Not found", color = C.muted, fontSize = 14.sp)
            // return@Column ends this column's content early, so nothing below the header is
            // drawn. Past this point s is smart-cast to non-null.
            return@Column
        }
        CardBox(accent = C.red) {
            // When Contacts.nameFor gives null, the number formatted by Store.pretty is shown
            // instead.
            Text(Contacts.nameFor(ctx, s.from) ?: Store.pretty(s.from), color = C.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)
            Text(s.body, color = C.muted, fontSize = 14.sp)
            ScamOpenContent(s)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("Report", color = C.red) { onReport(s.from) }
            AddContactChip(s.from)
        }
        CallToCheck(go = onScreen)
        PrimaryButton("Move to inbox", Modifier.fillMaxWidth()) {
            scope.launch {
                // The original time and subId are passed along with the sender and body, so the
                // inbox copy keeps them.
                withContext(Dispatchers.IO) { Inbox.store(ctx, s.from, s.body, s.time, s.subId) }
                Store.removeScamText(s.id)
                onBack()
            }
        }
        // Delete only removes the scam entry. Unlike Move to inbox, nothing is written to the
        // inbox first.
        GhostButton("Delete", Modifier.fillMaxWidth(), color = C.red) {
            Store.removeScamText(s.id)
            onBack()
        }
    }
}

