/*
 * Renders a breach-check screen with two independent flows: an email lookup gated by an emailed
 * 6-digit code, and a password leak check. The email flow runs on two pieces of state: step picks
 * between email entry and code entry while result is null, and a non-null result replaces the
 * whole upper section with the results view. Each value is kept as a MutableState object so
 * helpers launched in the composition's coroutine scope can write it, and busy disables the
 * primary buttons while a request runs. On first composition, a stored email and token start a
 * background check that can jump straight to results.
 */
package com.valroza.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.IdResult
import com.valroza.android.core.IdentityApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun IdentityScreen(onBack: () -> Unit) {
    // Supplies IdentityApi with access to the stored email and token, both in the restore check
    // and in forget.
    val context = LocalContext.current
    // Coroutines launched from the buttons belong to this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The state objects are held so the step helpers (sendCodeAndReport, verifyAndSave,
    // checkPassword) can write them.
    val emailState = remember { mutableStateOf(IdentityApi.savedEmail(context)) }
    // The delegate reads and writes emailState.value, so the UI below and the helpers that receive
    // emailState see the same value.
    var email by emailState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // Only the value "email" is tested below; any other value shows the code-entry step.
    val stepState = remember { mutableStateOf("email") }
    var step by stepState
    // Shared by the send, verify and restore paths; it disables the primary buttons and switches
    // their labels.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // A note is a message paired with its text colour; null hides it, and editing the matching
    // field clears it.
    val emailNoteState = remember { mutableStateOf<Pair<String, Color>?>(null) }
    var emailNote by emailNoteState
    // Non-null switches the upper section from entry to results.
    val resultState = remember { mutableStateOf<IdResult?>(null) }
    var result by resultState
    val pwState = remember { mutableStateOf("") }
    var pw by pwState
    val pwNoteState = remember { mutableStateOf<Pair<String, Color>?>(null) }
    var pwNote by pwNoteState

    // Restore earlier results when a verified email and token are stored
    LaunchedEffect(Unit) {
        // The stored values are read again here instead of using the email field, so the check
        // uses exactly what was saved.
        val e = IdentityApi.savedEmail(context)
        val t = IdentityApi.savedToken(context)
        // If either value is empty, no request is made and the entry UI stays.
        if (e.isNotEmpty() && t.isNotEmpty()) {
            busy = true
            // The blocking check runs on the IO dispatcher, and execution resumes on the
            // composition's context before busy and result are written.
            val r = withContext(Dispatchers.IO) { IdentityApi.check(e, t) }
            busy = false
            // A failed check leaves the entry UI showing with no note, and the stored token is not
            // cleared here.
            if (r.ok) result = r
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Identity Protection", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        if (result == null) {
            Text(
                "Has your email been leaked? See every data breach it showed up in and what to do. We email you a 6-digit code first, so only you can see your results.",
                color = C.muted, fontSize = 14.sp,
            )
            if (step == "email") {
                // Trimming on every keystroke strips spaces as they are typed, and any earlier
                // error note is dropped.
                OutlinedTextField(value = email, onValueChange = { email = it.trim(); emailNote = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
                // "a@b" enables the button but "ab" does not, because the only format test is the
                // presence of '@'.
                PrimaryButton(if (busy) "Sending…" else "Send my code", modifier = Modifier.fillMaxWidth(), enabled = !busy && email.contains('@'), onClick = {
                    busy = true
                    // busy is set before launching, so the disabled button blocks a second tap
                    // while the request runs; sendCodeAndReport clears it on both outcomes.
                    scope.launch { sendCodeAndReport(emailState, busyState, stepState, emailNoteState) }
                })
            } else {
                // Pasting "12 34-567" keeps only the digits and cuts them to six, giving "123456".
                OutlinedTextField(value = code, onValueChange = { code = it.filter(Char::isDigit).take(6); emailNote = null }, modifier = Modifier.fillMaxWidth(), label = { Text("6-digit code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
                // Enabled only at exactly six digits and when no request is running.
                PrimaryButton(if (busy) "Scanning…" else "Show my results", modifier = Modifier.fillMaxWidth(), enabled = !busy && code.length == 6,
                    onClick = IdentityScreenAction(scope, emailState, codeState, busyState, context, resultState, emailNoteState))
                // Goes back to email entry but keeps the typed email, so it can be corrected
                // instead of retyped.
                GhostButton("Use a different email", modifier = Modifier.fillMaxWidth(), onClick = { step = "email"; code = ""; emailNote = null })
            }
            // A single note line serves both steps.
            emailNote?.let { Text(it.first, color = it.second, fontSize = 13.sp) }
        } else {
            val r = result!!
            // Any risk value other than the three listed, including an unexpected one, shows "All
            // clear" in green.
            val (riskText, riskColor) = when (r.risk) {
                "high" -> "High" to C.red
                "medium" -> "Medium" to C.amber
                "low" -> "Low" to C.cyan2
                else -> "All clear" to C.green
            }
            // Shows the field value, which after a restore is the saved email loaded at first
            // composition.
            Text(email, color = C.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) gives the three tiles equal widths whatever their text length.
                listOf(Triple("RISK", riskText, riskColor), Triple("BREACHES", r.count.toString(), C.pink2), Triple("PASSWORDS", r.passwords.toString(), C.red)).forEach { (t, v, c) ->
                    Column(modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(C.card).border(1.dp, C.border, RoundedCornerShape(14.dp)).padding(12.dp)) {
                        Text(t, color = C.faint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                        Text(v, color = c, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            if (r.count == 0) Text("Good news: this email isn't in any known data breach. Keep using different passwords for different sites.", color = C.green, fontSize = 14.sp)
            r.breaches.forEach { b ->
                var open by remember(b.name) { mutableStateOf(false) }
                CardBox(Modifier.clickable { open = !open }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(b.name, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // A date "2019-05-01" shows as "2019", and 1234567 accounts adds " ·
                            // 1,234,567 accounts" with the default locale's grouping; a count of
                            // zero or less adds nothing.
                            Text(b.date.take(4) + if (b.accounts > 0) " · %,d accounts".format(b.accounts) else "", color = C.muted, fontSize = 12.sp)
                        }
                        Text(if (open) "Hide" else "What to do", color = C.cyan2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The pills always show, while the advice lines appear only when the card is
                    // open.
                    IdentityBreachPills(b)
                    if (open) {
                        b.advice.forEach { Text("• $it", color = Color(0xFFC9D1E8), fontSize = 13.sp) }
                    }
                }
            }
            // Clears the stored email and token first; then resetting result and the fields
            // returns to an empty email step, and the restore effect does not run again.
            GhostButton("Check another email", modifier = Modifier.fillMaxWidth(), onClick = { IdentityApi.forget(context); result = null; step = "email"; email = ""; code = "" })
        }

        // ── password breach check ───────────────────
        SectionLabel("Is my password leaked?", modifier = Modifier.padding(top = 6.dp))
        CardBox {
            Text("Checked privately: your password never leaves this phone.", color = C.muted, fontSize = 13.sp)
            // The password lives only in this composition's state, and editing it clears the
            // previous verdict.
            OutlinedTextField(value = pw, onValueChange = { pw = it; pwNote = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
            // An empty field does nothing, and p snapshots the text at tap time so later edits do
            // not change what is checked.
            GhostButton("Check", modifier = Modifier.fillMaxWidth(), onClick = {
                if (pw.isEmpty()) return@GhostButton
                val p = pw
                // A late result still overwrites pwNote even if the field was edited meanwhile.
                scope.launch { checkPassword(p, pwState, pwNoteState) }
            })
            // Shows the verdict from the most recent check to finish.
            pwNote?.let { Text(it.first, color = it.second, fontSize = 13.sp) }
        }
        Text("Breach data from Have I Been Pwned.", color = C.faint, fontSize = 11.sp)
        // Leaves space at the bottom of the scrolled content.
        Spacer(Modifier.height(8.dp))
    }
}
