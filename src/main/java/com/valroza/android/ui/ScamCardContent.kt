/*
 * Renders one stopped scam text as three stacked parts: a row with the sender name and a coloured
 * pill, a body preview, and a one-line note on when it was stopped. The red flag switches only the
 * pill between red and amber colours.
 */
package com.valroza.android.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Contacts
import com.valroza.android.core.ScamText
import com.valroza.android.core.Store

// Card content for one stopped scam text: sender (contact name if known), title pill, body and when it
// was stopped.
class ScamCardContent(private val text: ScamText, private val context: Context, private val red: Boolean) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Store.pretty formats the raw sender only when Contacts.nameFor returns null.
            val name = Contacts.nameFor(context, text.from) ?: Store.pretty(text.from)
            // weight(1f) gives the name the leftover row width, so a long name is cut with an
            // ellipsis instead of pushing the pill off the row.
            Text(
                name, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f)
            )
            Pill(
                text.title, if (red) C.redBg else C.amberBg, if (red) C.red else C.amber
            )
        }
        // The body is capped at two lines, so a long message never makes the card taller than two
        // lines of text.
        Text(
            text.body, color = Color(0xFFC9D1E8), fontSize = 13.sp, overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // When it was stopped, plus the first saved reason if there is one.
        val whenLabel = shortTime(text.time)
        // Example: reasons ["link", "urgent"] gives " · link", while an empty list gives an empty
        // suffix, so the line reads just "Stopped <time>".
        val howCaught = text.reasons.firstOrNull()?.let { " · $it" } ?: ""
        Text(
            "Stopped $whenLabel$howCaught", color = C.faint, fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}
