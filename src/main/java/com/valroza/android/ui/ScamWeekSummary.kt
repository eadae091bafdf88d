/*
 * Draws a full-width, rounded, bordered card that can be tapped anywhere. A tap only writes to the
 * shared MutableState, so whichever caller reads that state decides what opens.
 */
package com.valroza.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Summary card with the number of scam texts stopped this week.
 *
 * Tapping it sets the openScam flag to true.
 */
@Composable
fun ScamWeekSummary(openScamState: MutableState<Boolean>, weekCount: Int) {
    // Modifier order matters here. The top padding comes before clip, so that gap sits outside the
    // card and cannot be tapped. Clip comes before background and clickable, so both the fill and
    // the ripple stay inside the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1E0C12)).border(1.dp, Color(0xFF5A1E28), RoundedCornerShape(14.dp))
            .clickable { openScamState.value = true }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weekCount of 1 gives "1 scam text", while 0 or 3 give "0 scam texts" or "3 scam
        // texts".
        Text(
            "$weekCount scam text${if (weekCount == 1) "" else "s"} stopped this week. They never rang.",
            modifier = Modifier.weight(1f), color = Color(0xFFFCA5A5), fontSize = 13.sp
        )
        // This label has no click handler of its own, so a tap on it is handled by the row.
        Text("View", color = C.red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
