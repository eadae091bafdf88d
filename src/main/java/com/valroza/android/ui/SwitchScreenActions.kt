/*
 * Renders the column content shown when switching the default texting app failed. It shows a
 * warning heading and an explanation, then two numbered routes, each followed by a full-width
 * button that runs the matching callback.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SwitchScreenActions(
    openAppInfo: () -> Unit,
    openDefaultApps: () -> Unit,
) {
    Text(
        "Android didn't let SAIDAH switch",
        color = C.amber,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        "Android locks this for apps installed outside the Play Store. Two ways to fix it:",
        color = Color(0xFFFDE68A),
        fontSize = 13.sp,
    )
    // These steps describe screens reached through openAppInfo. What that callback actually opens
    // is decided by the caller.
    Text(
        "1. Tap \"Open SAIDAH app info\", then the ⋮ menu at the top right, then " +
            "\"Allow restricted settings\". Come back and tap \"Make SAIDAH my " +
            "texting app\" again.",
        color = Color(0xFFFDE68A),
        fontSize = 13.sp,
    )
    // The button label must match the quoted name in step 1, so change them together.
    GhostButton("Open SAIDAH app info", modifier = Modifier.fillMaxWidth(), onClick = openAppInfo)
    Text(
        "2. Or tap \"Open default apps\", then SMS app, and pick SAIDAH Shield.",
        color = Color(0xFFFDE68A),
        fontSize = 13.sp,
    )
    // This label is quoted in step 2 and runs openDefaultApps.
    GhostButton("Open default apps", modifier = Modifier.fillMaxWidth(), onClick = openDefaultApps)
}
