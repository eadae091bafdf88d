package com.valroza.android.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valroza.android.core.ScamCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The body as shown, with every risky link switched off, and the worst link level found:
 * -1 no links, 0 all safe, above 0 at least one link was switched off.
 */
fun linked(body: String): Pair<String, Int> {
    var shown = body
    var worst = -1
    // Blank "links" carry nothing to check.
    for (l in ScamCheck.findLinks(body).filter { it.isNotBlank() }) {
        val level = ScamCheck.checkLink(l).level
        if (level > 0) shown = shown.replace(l, "[link switched off]")
        if (level > worst) worst = level
    }
    return shown to worst
}

/** Time of day, e.g. "3:05 PM". */
fun clockTime(ms: Long): String = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ms))

/** Time of day for today, weekday and time within the week, else the date. */
fun shortTime(ms: Long): String {
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = ms }
    val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
    val pattern = when {
        sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) -> "h:mm a"
        now.timeInMillis - ms in 0 until 6 * 86_400_000L -> "EEE h:mm a"
        sameYear -> "MMM d"
        else -> "MMM d, yyyy"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}

/** One MMS picture, decoded off the main thread; nothing is drawn until it loads. */
@Composable
fun MmsImage(uri: Uri) {
    val ctx = LocalContext.current
    val bmp by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { loadMmsBitmap(ctx, uri) }
    }
    bmp?.let {
        Image(
            it.asImageBitmap(), contentDescription = "Picture",
            modifier = Modifier.padding(vertical = 2.dp).widthIn(max = 260.dp).clip(RoundedCornerShape(14.dp)),
        )
    }
}
