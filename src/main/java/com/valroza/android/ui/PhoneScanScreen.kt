/*
 * Runs an on-device phone scan, shows its progress, then lists its findings with buttons that open
 * the matching system settings screen. PhoneScanScreen holds the progress counters and the
 * resulting report in Compose state. It launches the scan on the IO dispatcher and swaps the
 * progress ring and step list for the results once report is non-null. Each finding becomes a
 * FindingCard whose fix ids become labels through fixLabel and intents through runFix, which
 * relies on open for its fallback. Findings the user keeps are hidden locally until the next scan
 * clears that set.
 */
package com.valroza.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Finding
import com.valroza.android.core.PhoneScan
import com.valroza.android.core.ScanReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the given intent. If that throws, for example because no activity handles it, it starts a
 * plain intent for the fallback action instead. An error from the fallback is swallowed too, so a
 * tap can open nothing. FLAG_ACTIVITY_NEW_TASK is added to both because ctx may be any Context,
 * not necessarily an Activity.
 */
private fun open(ctx: Context, intent: Intent, fallback: String = Settings.ACTION_SETTINGS) {
    try { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {
        try { ctx.startActivity(Intent(fallback).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
    }
}

/**
 * Maps a fix id from a finding to a settings screen. pkg is used only by "overlay" and
 * "uninstall", as a package: URI. Ids not listed fall through the when and do nothing. "update"
 * uses a raw action string and falls back to device info, and "uninstall" falls back to the app
 * details action. The rest fall back to the main settings screen.
 */
private fun runFix(ctx: Context, fix: String, pkg: String) {
    when (fix) {
        "overlay" -> open(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$pkg")))
        "update" -> open(ctx, Intent("android.settings.SYSTEM_UPDATE_SETTINGS"), Settings.ACTION_DEVICE_INFO_SETTINGS)
        "uninstall" -> open(ctx, Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")), Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        "accessibility" -> open(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        "developer" -> open(ctx, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        "admin", "security" -> open(ctx, Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
}

/**
 * Button text for a fix id. An unknown id is shown as the id itself, so an id added to runFix also
 * needs a case here to read as a sentence.
 */
private fun fixLabel(fix: String): String = when (fix) {
    "overlay" -> "Turn off overlay"
    "update" -> "Check for update"
    "uninstall" -> "Uninstall"
    "accessibility" -> "Turn off access"
    "developer" -> "Open developer options"
    "admin" -> "Remove admin"
    "security" -> "Set a screen lock"
    else -> fix
}

// ── progress ring ────────────────────────────────────────────────────────────
@Composable
private fun Ring(progress: Float, label: String, caption: String) {
    // Draws a 168 dp progress ring: a full dark track, then a gradient arc that starts at the top
    // (-90 degrees) and sweeps clockwise 360 * progress degrees, so progress 0.25 gives a 90
    // degree arc. The label and caption sit centred over it.
    Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(168.dp)) {
            // Arcs are stroked on their centre line, so the oval is inset by half the stroke and
            // shrunk by the whole stroke to keep it inside the canvas. With a 12 px stroke on a
            // 168 px canvas, the oval is 156 px square at (6, 6).
            val sw = 12.dp.toPx()
            val inset = sw / 2
            val sz = androidx.compose.ui.geometry.Size(size.width - sw, size.height - sw)
            drawArc(Color(0xFF1A2236), 0f, 360f, false, Offset(inset, inset), sz,
                style = Stroke(width = sw))
            // The colour list ends with the colour it starts with, so the sweep gradient has no
            // visible seam where it wraps around.
            drawArc(
                brush = Brush.sweepGradient(listOf(C.cyan, C.purple2, C.pink, C.cyan)),
                startAngle = -90f, sweepAngle = 360f * progress, useCenter = false,
                topLeft = Offset(inset, inset), size = sz,
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = C.text, fontSize = 40.sp, fontWeight = FontWeight.Black)
            Text(caption, color = C.muted, fontSize = 12.sp)
        }
    }
}

/**
 * Screen with two modes, chosen by whether report is null: while null it shows scan progress,
 * otherwise the results. onBack is called only from the back arrow.
 */
@Composable
fun PhoneScanScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // runPhoneScan is handed these holder objects, not their current values. Nothing else in this
    // file changes step, done, total or current after the reset in the effect, so the progress
    // view depends on the scan updating them.
    val stepState = remember { mutableIntStateOf(0) }; var step by stepState
    val doneState = remember { mutableIntStateOf(0) }; var done by doneState
    val totalState = remember { mutableIntStateOf(0) }; var total by totalState
    val currentState = remember { mutableStateOf("") }; var current by currentState
    var report by remember { mutableStateOf<ScanReport?>(null) }
    // bump this to re-run the whole scan ("Scan again" after a fix)
    var runCount by remember { mutableIntStateOf(0) }
    // keys of findings the user chose to keep
    var hidden by remember { mutableStateOf(emptySet<String>()) }

    // Keyed on runCount, so the effect runs on first composition and again each time "Scan again"
    // increments it. A new key cancels a scan still running from the old one, and leaving the
    // screen cancels it as well.
    LaunchedEffect(runCount) {
        // Clearing report first flips the screen back to the progress view. Clearing hidden lets
        // findings kept in the previous run show again if the new scan reports them.
        report = null; step = 0; done = 0; total = 0; current = ""
        hidden = emptySet()
        // The scan runs on Dispatchers.IO, off the main thread. report is set back in the effect's
        // coroutine once the scan returns.
        report = withContext(Dispatchers.IO) { runPhoneScan(ctx, stepState, doneState, totalState, currentState) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = C.text) }
            Text(if (report == null) "Phone scan" else "Scan results", color = C.text,
                fontSize = 22.sp, fontWeight = FontWeight.Black)
        }

        // While total is still 0 the ring shows 5%. Otherwise it shows done/total clamped to
        // 0.05..0.98: 3 of 40 gives 0.075 (7%), 1 of 100 is raised to 5%, and 40 of 40 stops at
        // 98%. The results view replaces the ring when the report arrives.
        if (report == null) {
            // ── running ──
            val pct = if (total == 0) 0.05f else (done.toFloat() / total).coerceIn(0.05f, 0.98f)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Ring(pct, "${(pct * 100).toInt()}%", "scanning")
                Text(
                    if (total > 0 && current.isNotEmpty()) "Checking app $done of $total · $current"
                    else "Getting ready…",
                    color = Color(0xFFC9D1E8), fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                CardBox {
                    // Each row's state comes from comparing its index with step. Earlier indices
                    // are done (0, green check), the equal index is running (1, spinner), and
                    // later ones are pending (2, dot). A step past the last index marks every row
                    // done.
                    PhoneScan.steps.forEachIndexed { i, s ->
                        val state = when { i < step -> 0; i == step -> 1; else -> 2 }
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                                when (state) {
                                    0 -> Icon(Icons.Filled.CheckCircle, null, tint = C.green, modifier = Modifier.size(18.dp))
                                    1 -> CircularProgressIndicator(strokeWidth = 2.5.dp, color = C.cyan, modifier = Modifier.size(16.dp))
                                    else -> Box(Modifier.size(10.dp).clip(CircleShape).background(C.border2))
                                }
                            }
                            Text(s, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                color = when (state) { 0 -> C.text; 1 -> C.cyan2; else -> C.faint })
                        }
                    }
                }
                Text("Everything is checked on your phone. Only the SAIDAH bad-app list is downloaded.",
                    color = C.faint, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }
        } else {
            // report is a delegated var, so it is not smart-cast after the null check; r reads it
            // once for the rest of this branch.
            val r = report!!
            // Only show findings the user hasn't dismissed ("It's mine, keep it") and whose app is still installed.
            val visible = r.findings.filter { it.key !in hidden && (it.kind == "setting" || it.pkg.isEmpty() || PhoneScan.isInstalled(ctx, it.pkg)) }
            val count = visible.size
            // Red if any visible finding has level 2 or more, amber if there are visible findings
            // but all are lower, green when none are visible. For example, levels [1, 2] give red
            // and [1] gives amber.
            val tone = when {
                visible.any { it.level >= 2 } -> C.red
                count > 0 -> C.amber
                else -> C.green
            }
            // summary card
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(C.card)
                .border(1.dp, C.border, RoundedCornerShape(20.dp)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.size(78.dp).clip(CircleShape).border(7.dp, tone, CircleShape),
                    contentAlignment = Alignment.Center) {
                    if (count == 0) Icon(Icons.Filled.CheckCircle, null, tint = C.green, modifier = Modifier.size(34.dp))
                    else Text("$count", color = tone, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
                Column {
                    Text(
                        when (count) { 0 -> "Your phone looks clean"; 1 -> "1 thing to fix"; else -> "$count things to fix" },
                        color = tone, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    )
                    Text("${r.appsChecked} apps checked · just now", color = C.muted, fontSize = 13.sp)
                }
            }

            // Keeping a finding calls PhoneScan.keep with its key and also adds the key to hidden,
            // so the card disappears at once without another scan. Fixes go to runFix with the
            // finding's own package.
            visible.forEach { f -> FindingCard(f, { fix -> runFix(ctx, fix, f.pkg) }, { PhoneScan.keep(ctx, f.key); hidden = hidden + f.key }) }

            if (r.good.isNotEmpty()) {
                Text(r.good.joinToString("  ·  ") { "✓ $it" },
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.greenBg)
                        .padding(12.dp), color = C.green, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            // When listChecked is false, the report was built without the downloaded list, and the
            // rest of the results are still shown.
            if (!r.listChecked) {
                Text("Couldn't download the SAIDAH bad-app list (offline?). Everything else was checked.",
                    color = C.faint, fontSize = 12.sp)
            }
            if (count > 0) {
                Text("Fixed something? Tap Scan again to check.", color = C.faint, fontSize = 12.sp)
            }
            // Incrementing runCount restarts the LaunchedEffect above, which resets all state and
            // runs the scan again.
            GhostButton("Scan again", Modifier.fillMaxWidth()) { runCount++ }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Card for one finding, with a red palette when level is 2 or more and amber otherwise. It shows
 * buttons for at most the first two entries in fixes; further entries get no button. For app
 * findings not on the bad-app list, it also offers the keep callback.
 */
@Composable
private fun FindingCard(finding: Finding, fix: (String) -> Unit, keep: () -> Unit) {
    val (bg, tone, border) = if (finding.level >= 2)
        Triple(Color(0xFF2A0E14), C.red, Color(0xFF5A1E28))
    else
        Triple(Color(0xFF1C1608), C.amber, Color(0xFF5A3E12))

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bg)
            .border(1.dp, border, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // first letter of the title stands in for an icon
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(C.chip),
                contentAlignment = Alignment.Center) {
                // An empty title shows the "?" placeholder instead of failing on a missing first
                // character.
                Text(finding.title.firstOrNull()?.toString()?.uppercase() ?: "?", color = C.lilac2, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text(finding.title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(finding.what, color = tone, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(finding.why, color = Color(0xFFC9D1E8), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The first fix gets a button only if fixes is non-empty. "uninstall" is drawn as the
            // solid red primary button, and any other id as a ghost button.
            finding.fixes.getOrNull(0)?.let { id ->
                if (id == "uninstall") {
                    PrimaryButton(fixLabel(id), Modifier.weight(1f), C.redSolid) { fix(id) }
                } else {
                    GhostButton(fixLabel(id), Modifier.weight(1f)) { fix(id) }
                }
            }
            // The elvis only fires when there is no second fix, because the let returns Unit, not
            // null. That free slot then holds the keep button, which is never offered for findings
            // on the NORVA bad-app list.
            finding.fixes.getOrNull(1)?.let { GhostButton(fixLabel(it), Modifier.weight(1f)) { fix(it) } }
                ?: if (finding.kind == "app" && !finding.what.startsWith("On the NORVA bad-app list"))
                    GhostButton("It's mine, keep it", Modifier.weight(1f)) { keep() } else Unit
        }
        // When two fixes fill both button slots, the keep option moves here as a small clickable
        // text line. With fewer than two fixes the button row already holds it, so the two never
        // show together.
        if (finding.kind == "app" && finding.fixes.size > 1 && !finding.what.startsWith("On the NORVA bad-app list")) {
            Text("It's mine, keep it", color = C.faint, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp).clickable { keep() })
        }
    }
}
