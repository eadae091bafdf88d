/*
 * Shows the label, the scam title in bold red and one bulleted line per reason.
 */
package com.valroza.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valroza.android.core.ScamText

@Composable
fun ColumnScope.ScamOpenContent(s: ScamText) {
    SectionLabel("SAIDAH stopped this text")
    Text(s.title, color = C.red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // An empty reasons list leaves only the label and the title.
    s.reasons.forEach {
        Text("• $it", color = Color(0xFFFCA5A5), fontSize = 13.sp)
    }
}
