/*
 * Checks one pasted value, either as a phone number or as a link. Numbers go to `checkNumber` in a
 * coroutine, along with the block reason and report flag read at click time. Links are judged at
 * once by `ScamCheck.checkLink`. The `checking`, `checkedNumber` and `result` holders are passed
 * by reference so `checkNumber` can write them. `checkedNumber` also marks which lookup is
 * current, so any later check replaces it.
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
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.ScamCheck
import com.valroza.android.core.Store
import com.valroza.android.core.Verdict
import kotlinx.coroutines.launch

/** Check a phone number (block list, your reports, community lookup) or a link. */
@Composable
fun CheckScreen(onBack: () -> Unit, onReport: (String) -> Unit, onScreen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    // Kept as `MutableState` objects, not delegated vars, because they are handed to
    // `checkNumber`, which sets them from its coroutine.
    val checking = remember { mutableStateOf(false) }
    val checkedNumber = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<Verdict?>(null) }
    // Whether the shown verdict is for a number, which is what can be reported.
    var isNumber by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Check a number or link", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Text("Paste a phone number that called you, or a link you were sent.", color = C.muted, fontSize = 13.sp)
        OutlinedTextField(
            value = input, onValueChange = { input = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Number or link") }, singleLine = true,
            shape = RoundedCornerShape(14.dp), colors = fieldColors(),
        )
        // Disabled while a lookup runs and while the field is blank. No second check, number or
        // link, can start until `checking` is cleared.
        PrimaryButton(
            if (checking.value) "Checking…" else "Check", Modifier.fillMaxWidth(),
            enabled = !checking.value && input.isNotBlank(),
        ) {
            // Trimmed first, so spaces around a pasted value affect neither the number test nor
            // the link check.
            val t = input.trim()
            if (Store.looksLikeNumber(t)) {
                isNumber = true
                // Clears the last verdict so a link's result is not shown under a number while the
                // lookup runs.
                result.value = null
                // checkNumber drops its result if checkedNumber has moved on meanwhile.
                checkedNumber.value = t
                checking.value = true
                scope.launch {
                    // The block reason and report flag are read on tap, before the coroutine
                    // starts, so they reflect Store at that moment.
                    checkNumber(t, Store.blockReason(t), Store.wasReported(t), checking, checkedNumber, result)
                }
            } else {
                isNumber = false
                // Clearing it drops a number lookup that is still running.
                checkedNumber.value = ""
                // Link checks finish right here, with no coroutine and no `checking` state.
                result.value = ScamCheck.checkLink(t)
            }
        }

        // Level 0 is green and 1 is amber. Any other value, such as 2, is red.
        result.value?.let { v ->
            val color = when (v.level) { 0 -> C.green; 1 -> C.amber; else -> C.red }
            CardBox(accent = color) {
                Text(v.title, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                v.reasons.forEach { Text("• $it", color = C.text, fontSize = 13.sp) }
            }
            if (isNumber) {
                // Reports the number that was checked, not the current field, which may have been
                // edited since.
                GhostButton("Report this number", Modifier.fillMaxWidth()) { onReport(checkedNumber.value) }
            }
            // Shown under every verdict, for a link as well as a number.
            CallToCheck(go = onScreen)
        }
    }
}
