/*
 * Collects one or more phone numbers in a single text field and, when the button is pressed,
 * splits them into a list and passes it to openNewChat inside a coroutine tied to this screen,
 * handing on onOpenThread unchanged. The field text lives only in remembered state, so it starts
 * empty each time the screen enters composition. The header's back button only calls onBack.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.launch

/** Start a chat with one number, or a group with several (comma separated). */
@Composable
fun NewChatScreen(onBack: () -> Unit, onOpenThread: (Long) -> Unit) {
    val ctx = LocalContext.current
    // This scope is cancelled when the screen leaves composition, so an openNewChat call still
    // running then is cancelled with it.
    val scope = rememberCoroutineScope()
    var to by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("New chat", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        OutlinedTextField(
            value = to, onValueChange = { to = it }, label = { Text("Phone numbers") },
            singleLine = true, colors = fieldColors(), modifier = Modifier.fillMaxWidth(),
        )
        Text("Separate several numbers with commas for a group chat.", color = C.muted, fontSize = 13.sp)
        PrimaryButton("Open chat", Modifier.fillMaxWidth()) {
            // Example: "555 1234, ,5559876" gives ["555 1234", "5559876"]. Empty pieces between
            // commas are dropped, and no other normalising happens here, so one number with no
            // comma becomes a one-element list.
            val numbers = to.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            // A blank entry opens nothing.
            if (numbers.isNotEmpty()) scope.launch { openNewChat(numbers, ctx, onOpenThread) }
        }
    }
}
