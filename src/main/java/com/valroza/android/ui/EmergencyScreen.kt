/*
 * Builds the emergency screen: a list of trusted contacts with call buttons, a picker for adding
 * more, a hold-to-fire SOS bar and a location opt-in. Contact data lives in Trusted and is
 * reloaded when the caller bumps the changes count. Calls from the list, the SOS bar and
 * CallToCheck all go through rememberCaller, which asks for the call permission when needed.
 * Holding the SOS bar fills it over three seconds; fireSos then calls the first contact. It texts
 * everyone from a background thread when the app is the default SMS app, and otherwise leaves a
 * button that sends the texts from a coroutine.
 */
package com.valroza.android.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import com.valroza.android.core.Trusted
import com.valroza.android.core.TrustedPerson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Returns a function that calls a number, asking for the call permission first when it is missing.
 */
@Composable
fun rememberCaller(): (String) -> Unit {
    val context = LocalContext.current
    // Holds the number waiting on the permission answer; an empty string means no call is pending.
    val pending = remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The callback reads the stored number, tries the call when there is one, then clears it
        // so a later answer cannot redial.
        val number = pending.value
        if (number.isNotEmpty()) Trusted.call(context, number)
        pending.value = ""
    }
    // Keyed on context and launcher, so recompositions get the same lambda until one of them
    // changes.
    return remember(context, launcher) {
        { number: String ->
            if (Trusted.canCall(context)) {
                Trusted.call(context, number)
            } else {
                // The number is stored before the launch, because the permission callback only has
                // this state to find out whom to call.
                pending.value = number
                launcher.launch(Manifest.permission.CALL_PHONE)
            }
        }
    }
}

/**
 * A small green chip that passes the given number to Trusted.addToContacts when tapped.
 */
@Composable
fun AddContactChip(number: String) {
    val context = LocalContext.current
    Text(
        text = "Add to contacts",
        color = C.green,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E2A1E))
            .border(1.dp, Color(0xFF1E5A3A), RoundedCornerShape(8.dp))
            .clickable { Trusted.addToContacts(context, number) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** Offers to call someone you trust before going on with a risky step. */
@Composable
fun CallToCheck(go: (String) -> Unit) {
    val context = LocalContext.current
    // Read once per composition lifetime with no key, so contacts added while this is on screen
    // are not picked up here.
    val people = remember { Trusted.list(context) }
    val call = rememberCaller()
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Before you send money or codes, check with someone you trust.",
            color = C.muted,
            fontSize = 13.sp,
        )
        // With no trusted people the only choice is to go to the "emergency" route and add one.
        if (people.isEmpty()) {
            GhostButton(
                "Add someone you trust",
                Modifier.fillMaxWidth(),
                color = C.green,
            ) { go("emergency") }
        } else {
            // Only the first two people get a button; with four saved, the third and fourth are
            // not offered.
            people.take(2).forEach { person ->
                PrimaryButton("Call ${person.name} to check", Modifier.fillMaxWidth(),
                    containerColor = Color(0xFF15803D)) {
                    call(person.number)
                }
            }
        }
    }
}

/** Trusted contacts plus the big SOS hold button. */
@Composable
fun EmergencyScreen(changes: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is reloaded only on a store change. Otherwise the copy from the first composition
    // is kept.
    val people = remember(changes) { Trusted.list(ctx) }
    val call = rememberCaller()

    // An empty string hides the amber message line below the add row.
    var msg by remember { mutableStateOf("") }
    var progress by remember { mutableFloatStateOf(0f) } // 0..1 progress toward firing
    var sosDone by remember { mutableStateOf(false) }
    // On only when the user turned it on and location access is granted.
    var locOn by remember { mutableStateOf(Trusted.locationOn(ctx) && Trusted.hasLocationPermission(ctx)) }
    // Read on every recomposition, so becoming the default SMS app changes the wording and the
    // "Text everyone" button; fireSos reads it again when it fires.
    val full = Sms.isDefault(ctx)

    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        // A cancelled picker or missing data changes nothing and shows no message.
        if (result.resultCode == android.app.Activity.RESULT_OK && uri != null) {
            val picked = Trusted.fromPicked(ctx, uri)
            // Trusted.add returns an error text or null; null means success, so picking a contact
            // named Ana shows "Ana added."
            msg = if (picked == null) "Couldn't read that contact."
            else Trusted.add(ctx, picked.name, picked.number) ?: "${picked.name} added."
        }
    }

    val locPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        locOn = result.values.any { it }
        Trusted.setLocationOn(ctx, locOn)
    }
    val scroll = rememberScrollState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackArrow() }
            Text("Emergency contacts", color = C.text,
                fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Text(
            "Tap the green button to call right away. The first person on the list is the one SOS calls.",
            color = C.muted, fontSize = 13.sp,
        )

        people.forEachIndexed { index, person ->
            PersonRow(person = person, isSos = index == 0) { call(person.number) }
        }

        // The add row disappears once the list reaches Trusted.MAX.
        if (people.size < Trusted.MAX) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, C.border2, RoundedCornerShape(14.dp))
                    .clickable {
                        // Open the contact picker; the picked contact comes back through pickLauncher.
                        try {
                            // A launch failure, such as no app able to handle the pick intent, is
                            // caught and shown as a message instead of crashing.
                            pickLauncher.launch(Trusted.pickIntent())
                        } catch (e: Exception) {
                            msg = "Couldn't open your contacts."
                        }
                    }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Add, null, Modifier.size(18.dp),
                    tint = C.lilac2,
                )
                Text("  Add from my contacts", color = C.lilac2,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (msg.isNotEmpty()) Text(msg, color = C.amber, fontSize = 13.sp)

        // ---- SOS hold button ----
        SectionLabel("SOS", Modifier.padding(top = 8.dp))
        val red = C.redSolid
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF7F1D1D))
                .pointerInput(people.size) {
                    // Keyed on the list size, so the gesture handler restarts when a contact is
                    // added or removed. The firing reads the default-SMS state afresh, so it does
                    // not depend on this key.
                    detectTapGestures(
                        onPress = {
                            val job = scope.launch {
                                // Fill over a deliberate hold.
                                val steps = 30
                                // Thirty steps of 100 ms give the three-second hold; after step 15
                                // the bar is half full, at 15 / 30 = 0.5.
                                for (i in 1..steps) {
                                    delay(100)
                                    progress = i.toFloat() / steps
                                }
                                // Held long enough: fire.
                                fireSos(ctx, Sms.isDefault(ctx), call, { msg = it }, { sosDone = it })
                                // Leaves the full bar visible briefly after firing before it
                                // resets.
                                delay(600)
                                progress = 0f
                            }
                            tryAwaitRelease()
                            // Released early: stop the fill.
                            if (job.isActive) {
                                job.cancel()
                                progress = 0f
                            }
                        },
                    )
                },
        ) {
            // The red fill width is the progress fraction, so 0.5 covers half the bar.
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(red))
            Column(Modifier.fillMaxSize().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center) {
                Text("SOS", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text(
                    if (progress > 0f) "Keep holding…" else "Hold for 3 seconds",
                    color = Color(0xFFFECACA), fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Falls back to generic wording when the list is empty, so the caption still reads as a
        // sentence.
        val first = people.firstOrNull()?.name ?: "your first contact"
        val loc = if (locOn) " with a map link to where you are." else "."
        Text(
            if (full) "Calls $first and texts everyone on your list \"I need help\"$loc"
            else "Calls $first. Then you can send everyone a help text$loc",
            color = C.muted, fontSize = 12.sp,
        )

        // Shown after SOS when the app is not the default SMS app, so the help texts go out from here.
        if (sosDone && !full && people.isNotEmpty()) {
            PrimaryButton("Text everyone \"I need help\"", Modifier.fillMaxWidth(),
                containerColor = red) {
                // Sends the help texts in the screen's coroutine scope and shows whatever text
                // sendSos reports.
                scope.launch { sendSos(ctx) { msg = it } }
            }
        }

        // ---- Location, opt-in ----
        CardBox { ToggleRow(
            title = "Send my location",
            desc = "Adds a map link to the help text. Only your emergency contacts get it.",
            checked = locOn,
        ) { on ->
            if (!on) { locOn = false; Trusted.setLocationOn(ctx, false); return@ToggleRow }
            // With permission already held, turning it on is saved at once; otherwise locPerm
            // decides after the user answers.
            if (Trusted.hasLocationPermission(ctx)) {
                locOn = true; Trusted.setLocationOn(ctx, true)
            } else {
                locPerm.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
            }
        } }

        Text("For police, fire or an ambulance, dial 911 yourself.",
            color = C.faint, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shows one contact with an initial badge, name, formatted number, "Make first" and "Remove"
 * links, and a round call button that runs onCall.
 */
@Composable
private fun PersonRow(person: TrustedPerson, isSos: Boolean, onCall: () -> Unit) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(C.card)
            .border(1.dp, C.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0xFF2A1A4A)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name gives an empty string, so the badge is blank instead of
            // failing.
            Text(person.name.take(1).uppercase(), color = C.lilac2, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(person.name, color = C.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                if (isSos) Pill("SOS", C.redBg, C.red)
            }
            Text(Store.pretty(person.number), color = C.muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The first person is already the SOS contact, so "Make first" is offered only to
                // the others.
                if (!isSos) {
                    Text("Make first", color = C.lilac2, fontSize = 12.sp,
                        modifier = Modifier.clickable { Trusted.makeFirst(context, person) }.padding(vertical = 4.dp))
                }
                Text("Remove", color = C.faint, fontSize = 12.sp,
                    modifier = Modifier.clickable { Trusted.remove(context, person) }.padding(vertical = 4.dp))
            }
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFF15803D))
                .clickable { onCall() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Call,
                contentDescription = "Call ${person.name}",
                tint = Color.White,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * Sends the SOS for the current first contact: it sets the message and the fired flag, starts the
 * help texts when the app is the default SMS app, then places the call through the given caller.
 */
internal fun fireSos(
    context: Context,
    defaultSms: Boolean,
    call: (String) -> Unit,
    setMsg: (String) -> Unit,
    setFired: (Boolean) -> Unit,
) {
    // Re-read the list so SOS reaches the current first contact.
    val person = Trusted.list(context).firstOrNull()
    // With no contacts nothing is marked as fired, so the "Text everyone" button stays hidden.
    if (person == null) { setMsg("Add an emergency contact first."); return }
    setFired(true)
    if (defaultSms) {
        // The texts go out on a new thread with the application context, so sending does not block
        // the UI thread and does not hold on to the screen's context.
        Thread { Trusted.sendSosTexts(context.applicationContext) }.start()
        setMsg("Calling ${person.name}. Help texts are going to everyone on your list.")
    } else {
        setMsg("Calling ${person.name}. When you hang up, tap \"Text everyone\" below.")
    }
    // The call is placed last, after the message and fired flag are set, so the screen already
    // shows what happened when the dialer opens.
    call(person.number)
}
