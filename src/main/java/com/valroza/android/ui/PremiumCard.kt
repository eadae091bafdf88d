package com.valroza.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Guard
import com.valroza.android.core.PremiumKey
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Free vs Premium status + activate key / redeem invite. */
@Composable
fun PremiumCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once and kept across recompositions, so the status only changes on screen when the
    // remove or activate paths below call PremiumKey.load again.
    var info by remember { mutableStateOf(PremiumKey.load(ctx)) }
    var input by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var needEmail by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // The amber border and the Premium pill both follow info.premium, so they switch together as
    // soon as info is reloaded.
    CardBox(borderColor = if (info.premium) C.amber else C.border) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (info.premium) "NOVA Premium" else "Free plan",
                color = C.text, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Pill(if (info.premium) "Premium" else "Free",
                if (info.premium) Color(0xFF3A2A08) else C.chip,
                if (info.premium) C.amber else C.lilac2)
        }

        if (info.premium) {
            // Only the first 11 characters of the key are shown, followed by a fixed masked tail.
            Text("${info.plan} · ${info.key.take(11)}-••••-••••", color = C.muted, fontSize = 13.sp)
            Text("Thank you for supporting NOVA Guard! Your key works on Windows too.", color = C.muted, fontSize = 12.sp)
            PremiumExtras(on = true)
            // After removing the key, info is reloaded so the card switches back to the free
            // layout, the old message is cleared, and Store.bump() is called.
            GhostButton("Remove key", Modifier.fillMaxWidth(), onClick = {
                PremiumKey.remove(ctx); info = PremiumKey.load(ctx); msg = ""; Store.bump()
            })
        } else {
            Text("Premium adds:", color = C.muted, fontSize = 13.sp)
            PremiumExtras(on = false)
            Text("Bought Premium or got an invite code? Enter it here.", color = C.muted, fontSize = 13.sp)

            // Input is stored in upper case and any old message is cleared on every edit. The
            // email field is hidden again as soon as the new text passes PremiumKey.isKey.
            OutlinedTextField(
                value = input, onValueChange = { input = it.uppercase(); msg = ""; if (PremiumKey.isKey(it)) needEmail = false },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = C.text, fontFamily = FontFamily.Monospace),
                placeholder = { Text("Premium key or invite code", color = C.muted) },
                singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors(),
            )
            // The email field only appears after an Activate tap has treated the input as an
            // invite code.
            if (needEmail) {
                OutlinedTextField(
                    value = email, onValueChange = { email = it.trim(); msg = "" },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your email (for this invite)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors(),
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button is disabled while a check is running, so a second tap cannot start
                // another request before the first returns.
                PrimaryButton(if (busy) "Checking…" else "Activate", Modifier.weight(1f), enabled = input.isNotBlank() && !busy) {
                    val isPurchase = PremiumKey.isKey(input)
                    if (!isPurchase && !email.contains('@')) {
                        needEmail = true
                        msg = "That's an invite code. Type your email above, then tap Activate again."
                    } else {
                        busy = true
                        scope.launch {
                            // Redeem or activate runs on the IO dispatcher and returns a success
                            // flag with the message to show. State is then updated back on the
                            // composition's scope.
                            val (ok, m) = withContext(Dispatchers.IO) {
                                if (!isPurchase) PremiumKey.redeem(ctx, input, email) else PremiumKey.activate(ctx, input)
                            }
                            // The message is shown whether or not the call succeeded. Input, email
                            // and info are reset only on success.
                            if (ok) { email = ""; needEmail = false }
                            busy = false; msg = m
                            if (ok) { input = ""; info = PremiumKey.load(ctx); Store.bump()
                                // The feed refresh runs on a plain background thread with the
                                // application context, so it does not hold the current screen's
                                // context.
                                Thread { Guard.refreshFeed(ctx.applicationContext, true) }.start() }
                        }
                    }
                }
                // Any exception from startActivity, such as no app able to open the link, is
                // swallowed and the tap does nothing.
                GhostButton("Get Premium", Modifier.weight(1f), onClick = {
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://nova.example/pricing.php"))) } catch (_: Exception) {}
                })
            }
        }
        // The colour follows the reloaded status. A successful activation leaves info.premium
        // true, so its message is green. A failed attempt leaves the card free, so its message is
        // amber.
        if (msg.isNotEmpty()) Text(msg, color = if (info.premium) C.green else C.amber, fontSize = 13.sp)
    }
}

/**
 * Lists the same four Premium features in both states; on switches the bullets to green check
 * marks and allows the live block count.
 */
@Composable private fun PremiumExtras(on: Boolean) {
    val ctx = LocalContext.current
    // Read once when this composable first enters composition and not re-read on later
    // recompositions.
    val n = remember { Guard.feedCount(ctx) }
    // With a count of 12345, "%,d" gives "12,345" under an English default locale. A count of zero
    // falls back to the generic line.
    val blockedLine =
        if (on && n > 0) "%,d scam numbers blocked even with no signal".format(n)
        else "Blocks top scam numbers even with no signal"
    val items = listOf(
        "New app alert" to "Warns the moment a risky app is installed",
        "Weekly auto scan" to "Scans your phone every week on its own",
        "Weekly safety report" to "A Sunday summary of what NOVA stopped",
        "Live scam number feed" to blockedLine,
    )
    // Each pair is destructured into a bold title and a muted subtitle line.
    items.forEach { (title, sub) ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text(if (on) "✓" else "•", color = if (on) C.green else C.lilac2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Column {
                Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(sub, color = C.muted, fontSize = 12.sp)
            }
        }
    }
}
