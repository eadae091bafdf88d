/*
 * Decodes an image from a content URI in two passes: the first reads only its size, and the second
 * decodes with a power-of-two sample size. Any exception yields null.
 */
package com.valroza.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

suspend fun loadMmsBitmap(ctx: Context, uri: Uri): Bitmap? =
    try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass fills only opts.outWidth and opts.outHeight and returns no bitmap.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // Halve the decoded size until the width is at most 1200 px.
        var sample = 1
        // For example, a width of 5000 gives 5000, 2500 and 1250, all above 1200, so sample ends
        // at 8 (625 px).
        while (opts.outWidth / sample > 1200) sample *= 2
        // A fresh stream is opened because the first one was consumed and closed.
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(
                it,
                null,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
    } catch (e: Exception) {
        null
    }
