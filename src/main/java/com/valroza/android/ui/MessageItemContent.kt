/*
 * Renders one message row of a lazy list: an optional sender label, MMS images, a text bubble
 * styled by direction, a link-check note for incoming messages, and a time or delivery-status
 * line. The class holds the list, a context for contact lookup and the thread's address state, and
 * each call draws one index.
 */
package com.valroza.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valroza.android.core.Contacts
import com.valroza.android.core.Msg
import com.valroza.android.core.Store

/**
 * Items must cover every index the lazy list passes in. Addresses is read on each composition, so
 * a change in its size turns sender labels on or off.
 */
class MessageItemContent(
    private val items: List<Msg>,
    private val ctx: Context,
    private val addresses: State<List<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val msg = items[index]
        // The result of linked is recomputed only when the body text changes. Its second value
        // drives the note below: negative hides it, 0 shows the safe note, any other value the
        // risky one.
        val (body, check) = remember(msg.body) { linked(msg.body) }
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (msg.incoming) Alignment.Start else Alignment.End,
        ) {
            // When a thread has several addresses, show who each incoming
            // message is from (contact name if known).
            if (msg.incoming && addresses.value.size > 1 && msg.from.isNotBlank()) {
                Text(
                    Contacts.nameFor(ctx, msg.from) ?: Store.pretty(msg.from),
                    color = C.faint, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // MMS images above the text.
            for (img in msg.images) MmsImage(img)
            // A message with a blank body gets no bubble, only its images and the footer.
            if (msg.body.isNotBlank()) {
                Box(
                    Modifier
                        .widthIn(max = 290.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (msg.incoming) C.card else C.purple)
                        .then(
                            if (msg.incoming) Modifier.border(
                                1.dp, C.border, RoundedCornerShape(18.dp)
                            ) else Modifier
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text(
                        body,
                        color = if (msg.incoming) C.text else Color.White,
                        fontSize = 15.sp,
                    )
                }
            }
            // Outgoing messages never show the note, even when a check value was computed.
            if (msg.incoming && check >= 0) {
                Text(
                    if (check == 0) "Link checked by SAIDAH: looks safe"
                    else "Link switched off by SAIDAH: looks risky",
                    color = if (check == 0) C.green else C.amber,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                )
            }
            // Incoming rows show just the time. Outgoing rows map state 1 to pending, 2 to failed,
            // and any other value to sent with its time.
            Text(
                text = if (msg.incoming) clockTime(msg.date)
                else when (msg.state) {
                    1 -> "Sending…"
                    2 -> "Not sent"
                    else -> "Sent " + clockTime(msg.date)
                },
                color = when {
                    // The colour depends only on state, not on direction: state 2 is red, and
                    // every other value is faint.
                    msg.state != 2 -> C.faint
                    else -> C.red
                },
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
    }
}
