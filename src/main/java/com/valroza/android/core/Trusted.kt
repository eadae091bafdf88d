package com.valroza.android.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The family safety network: up to 5 trusted people. Stores the list, calls them, finds the
 *  phone's location and sends or composes SOS texts to everyone on the list. */
object Trusted {
    const val MAX = 5

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("trusted", Context.MODE_PRIVATE)

    /**
     * Corrupt or unreadable JSON yields an empty list, and entries with a blank number are
     * dropped, so every returned person has a number.
     */
    fun list(ctx: Context): List<TrustedPerson> = try {
        val arr = JSONArray(prefs(ctx).getString("people", "[]"))
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            TrustedPerson(o.optString("name"), o.optString("number")).takeIf { p -> p.number.isNotBlank() }
        }
    } catch (e: Exception) { emptyList() }

    private fun save(ctx: Context, people: List<TrustedPerson>) {
        val arr = JSONArray()
        // The list is cut to MAX here, so makeFirst with a new person drops the last entry rather
        // than growing past 5.
        people.take(MAX).forEach { arr.put(JSONObject().put("name", it.name).put("number", it.number)) }
        prefs(ctx).edit().putString("people", arr.toString()).apply()
        Store.bump()
    }

    /** Add one. Returns an error message, or null on success. */
    fun add(ctx: Context, name: String, number: String): String? {
        val current = list(ctx)
        // Checks run in this order, so a bad number is reported before a duplicate, and a
        // duplicate before a full list.
        if (Store.norm(number).length < 3) return "That contact has no phone number."
        // Duplicates are matched on the normalized number, but remove and makeFirst match the
        // stored number exactly.
        if (current.any { Store.norm(it.number) == Store.norm(number) })
            return "${name.ifBlank { Store.pretty(number) }} is already on your list."
        if (current.size >= MAX) return "You can have up to 5 emergency contacts. Remove one first."
        // The number is stored trimmed but otherwise as typed; a blank name falls back to the
        // prettified number.
        save(ctx, current + TrustedPerson(name.ifBlank { Store.pretty(number) }, number.trim()))
        return null
    }

    fun remove(ctx: Context, p: TrustedPerson) =
        save(ctx, list(ctx).filterNot { it.number == p.number })

    /** Move one contact to first place. */
    fun makeFirst(ctx: Context, p: TrustedPerson) =
        save(ctx, listOf(p) + list(ctx).filterNot { it.number == p.number })

    /** Whether SOS texts include the location; on by default, the user can turn it off. */
    fun locationOn(ctx: Context): Boolean = prefs(ctx).getBoolean("location", true)

    fun setLocationOn(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("location", on).apply()

    /** Turn a chosen contact from the phone's own picker into a TrustedPerson. The picker itself
     *  needs no permission — it only returns what the user chose. */
    fun fromPicked(ctx: Context, uri: Uri): TrustedPerson? = try {
        ctx.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
            if (it.moveToFirst()) TrustedPerson(it.getString(0) ?: "", it.getString(1) ?: "")
            else null
        }
    } catch (e: Exception) { null }

    /** The system's "pick a contact" screen. No permission needed. */
    fun pickIntent(): Intent =
        Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)

    fun canCall(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /** Call the number — directly if permission was granted, otherwise open the dialer. */
    fun call(ctx: Context, number: String) {
        // fromParts escapes the number as the scheme-specific part, so characters like '#' survive
        // in the tel URI.
        val uri = Uri.fromParts("tel", number.trim(), null)
        val intent = Intent(
            if (canCall(ctx)) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If a direct call cannot start, the dialer is tried; if that also fails, nothing happens.
        try { ctx.startActivity(intent) } catch (e: Exception) {
            try { ctx.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (ignored: Exception) {}
        }
    }

    /** Opens the phone's contact screen with the number filled in. SAIDAH does not need permission
     *  to write contacts; the user presses Save. */
    fun addToContacts(ctx: Context, number: String) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number.trim())
            .putExtra("finishActivityOnSaveCompleted", true)
        // Some contacts apps lack the insert screen, so insert-or-edit is the fallback; failures
        // are ignored.
        try { ctx.startActivity(intent) } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_INSERT_OR_EDIT)
                    .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, number.trim()))
            } catch (ignored: Exception) {}
        }
    }

    /**
     * Coarse permission alone is enough to read a fix.
     */
    fun hasLocationPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Newest last-known fix. If there is none or it is older than two minutes, on Android 11+ it
     *  also requests a current fix, waiting up to waitMs for it. */
    fun location(ctx: Context, waitMs: Long = 6000): Location? {
        if (!hasLocationPermission(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val providers = try { lm.getProviders(true) } catch (e: Exception) { emptyList() }
        var best: Location? = null
        providers.forEach { provider ->
            val fix = try { lm.getLastKnownLocation(provider) } catch (e: Exception) { null }
            // Keeps the newest last-known fix across all enabled providers.
            if (fix != null && (best == null || fix.time > best!!.time)) best = fix
        }
        // A fix is stale when missing or older than 120_000 ms, which is two minutes.
        val stale = best == null || System.currentTimeMillis() - best!!.time > 120_000
        // getCurrentLocation needs Android 11 (API 30).
        if (stale && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Preference order is fused, then GPS, then network.
            val provider = when {
                providers.contains(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
                providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                providers.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> null
            }
            if (provider != null) {
                val latch = CountDownLatch(1)
                var fresh: Location? = null
                try {
                    // The callback runs on the main thread. Call this off the main thread, or the
                    // wait below blocks that callback until it times out.
                    lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(ctx)) {
                        fresh = it
                        latch.countDown()
                    }
                    // On timeout, or a null result, the older fix (or null) is returned.
                    latch.await(waitMs, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {}
                if (fresh != null) best = fresh
            }
        }
        return best
    }

    fun sosText(loc: Location?): String {
        if (loc == null) return "SOS from SAIDAH: I need help. Please call me right away."
        // Locale.US keeps '.' as the decimal separator. For example, 24.713552 and 46.675296
        // become "24.71355,46.67530".
        val coords = String.format(Locale.US, "%.5f,%.5f", loc.latitude, loc.longitude)
        return "SOS from SAIDAH: I need help. Please call me right away. My location: " +
            "https://maps.google.com/?q=$coords"
    }

    /** Send the SOS text to every contact. Returns how many sends succeeded. */
    fun sendSosTexts(ctx: Context): Int {
        val message = sosText(if (locationOn(ctx)) location(ctx) else null)
        // Each number is sent separately; with no contacts the result is 0.
        return list(ctx).count { Sms.send(ctx, it.number, message) }
    }

    /** Pre-filled visible SMS composer for all contacts. The user must press Send. */
    fun sosComposeIntent(ctx: Context, msg: String): Intent {
        // Numbers are joined with ';' and encoded as one smsto address, so the composer shows all
        // recipients.
        val recipients = list(ctx).joinToString(";") { it.number.trim() }
        val uri = Uri.parse("smsto:" + Uri.encode(recipients))
        return Intent(Intent.ACTION_SENDTO, uri)
            .putExtra("sms_body", msg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
