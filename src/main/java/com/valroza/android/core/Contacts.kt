package com.valroza.android.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Contact lookup — resolves a phone number to the user's saved contact name.
 *
 * Gated on READ_CONTACTS; until it is granted [allowed] is false and
 * [nameFor] returns null.
 */
object Contacts {

    fun allowed(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** The saved contact's display name for [number], or null if not in
     *  contacts (or the permission hasn't been granted). */
    fun nameFor(ctx: Context, number: String?): String? {
        // Returns null without querying when the number is null or blank, or the permission is
        // missing.
        if (number.isNullOrBlank() || !allowed(ctx)) return null
        return try {
            // PhoneLookup matches differently formatted numbers. The number is encoded so
            // characters like '+' and '#' survive in the path.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            // Takes only the first match when several contacts share a number. Any query error
            // gives null.
            ctx.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (_: Exception) { null }
    }
}
