/*
 * Draws each kind as a tappable chip in a wrapping row; tapping writes that kind into kindState,
 * and the chip whose text equals the state is drawn as selected.
 */
package com.valroza.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FlowRow is marked experimental, so calling it needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportKindChips(kinds: List<String>, kindState: MutableState<String>) {
    FlowRow {
        // Selection compares strings, so duplicate kinds would both look selected, and a state not
        // in the list selects none.
        kinds.forEach { k ->
            val selected = kindState.value == k
            // Clip comes before background and clickable so the fill and ripple follow the
            // corners; padding comes last so it lies inside the border and tap area.
            Text(
                text = k,
                color = if (selected) C.lilac else Color(0xFFC9D1E8),
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) Color(0xFF2A1A4A) else C.card)
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) C.purple2 else C.border2,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable { kindState.value = k }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}
