/*
 * Lets the user report a phone number. The number, a kind chosen from reportKinds and an optional
 * note are held in local state. The send button first saves the report through Store.addReport,
 * then asks GhostKill.sendPending on the IO dispatcher to upload whatever is waiting. The count it
 * returns decides which status line is shown. The button stays disabled while no kind is picked,
 * while the number normalises to an empty string, or while a send is running.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.GhostKill
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a caller can be reported for. */
private val reportKinds = listOf("scam", "robocall", "spam", "telemarketer", "harassment", "other")

/** Report a number: saved to your reports, then uploaded (or queued while offline). */
@Composable
fun ReportScreen(number: String, version: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on number, so opening the screen for a different caller resets the field to that
    // caller's number, while edits survive recomposition for the same key.
    var num by remember(number) { mutableStateOf(number) }
    // Handed to ReportKindChips as the state object itself rather than a delegated value. The send
    // button reads kind.value, where an empty string means no kind has been chosen yet.
    val kind = remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // -1 before sending, else how many reports the upload took.
    var sent by remember { mutableIntStateOf(-1) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Report a number", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Text("Your report warns other people about this caller.", color = C.muted, fontSize = 13.sp)
        OutlinedTextField(
            value = num, onValueChange = { num = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone number") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp), colors = fieldColors(),
        )
        SectionLabel("What was it?")
        ReportKindChips(reportKinds, kind)
        OutlinedTextField(
            value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Note (optional)") }, shape = RoundedCornerShape(14.dp), colors = fieldColors(),
        )
        PrimaryButton(
            if (busy) "Sending…" else "Send report", Modifier.fillMaxWidth(),
            enabled = !busy && kind.value.isNotEmpty() && Store.norm(num).isNotEmpty(),
        ) {
            // Setting busy disables the button and changes its label to Sending… on the next
            // recomposition. It is cleared only after sendPending returns.
            busy = true
            // The report is written to the store before the upload starts, so it is kept whether
            // or not the upload below takes it.
            Store.addReport(num, kind.value, note)
            scope.launch {
                // The app version is handed to sendPending, and the returned count is stored in
                // sent. 0 shows the offline message, any positive count shows the thanks, and the
                // starting value of -1 shows neither.
                sent = withContext(Dispatchers.IO) { GhostKill.sendPending(version) }
                busy = false
            }
        }
        if (sent > 0) Text("Report sent. Thank you.", color = C.green, fontSize = 13.sp)
        if (sent == 0) Text("Saved. It will be sent when you're back online.", color = C.amber, fontSize = 13.sp)
    }
}
