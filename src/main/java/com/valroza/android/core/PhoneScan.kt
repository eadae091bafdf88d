/*
 * Reviews the phone's user-installed apps and a few device settings for signs of scam or spy
 * software, producing a ScanReport of findings and passed checks, and can also judge one newly
 * installed app on its own. run reads the enabled accessibility services, notification listeners
 * and active device admins once, fetches the remote bad-app list, then tests each non-system app
 * against those sets, its installer and its overlay permission, giving at most one Finding per
 * app. Dismissed items are stored as ids in a private preferences string set, alongside the time
 * and finding count of the last run. checkNewApp instead uses a cached copy of the list, refreshed
 * at most every 12 hours, and infers accessibility and admin power from the components an app
 * declares rather than from what is enabled.
 */
package com.valroza.android.core

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The on-device phone review ("Scan my phone" / "Check app").
 *
 * Signals checked per installed user app:
 *  1. OUTSIDE TRUSTED STORE  — not installed from a known app store.
 *  2. ACCESSIBILITY ENABLED  — app can read the screen.
 *  3. DEVICE-ADMIN ENABLED   — app can lock/wipe the phone.
 *  4. CAN OVERLAY            — app can draw over other apps.
 *  5. NOTIFICATION LISTENER  — app reads all notifications.
 *  6. KNOWN BAD APP          — package in the bad-app list.
 *
 * Plus lock-screen / security-patch-age / USB-debugging settings checks.
 */
object PhoneScan {

    /**
     * Known trusted install stores.
     *    com.android.vending = Google Play. Others are OEM app stores.
     */
    private val trustedStores = setOf(
        "com.android.vending",                      // Google Play Store
        "com.google.android.feedback",
        "com.google.android.packageinstaller.vending", // Play (variant)
        "com.sec.android.app.samsungapps",          // Samsung Galaxy Store
        "com.amazon.venezia",                       // Amazon Appstore
        "com.huawei.appmarket",                     // Huawei AppGallery
        "com.xiaomi.market",                        // Xiaomi GetApps
        "com.oppo.market",                          // OPPO App Market
        "com.heytap.market",                        // HeyTap / ColorOS
        "com.vivo.appstore"                         // Vivo App Store
    )

    /** Bad-app list endpoint. */
    const val BAD_APPS_URL = "https://norva.example/api/badapps.php"

    /** The user-facing review steps, in order. */
    val steps: List<String> = listOf(
        "Apps from outside the Play Store",
        "Apps that can read your screen",
        "Apps that can take over the phone",
        "Apps that draw over other apps",
        "Known bad apps (NORVA list)",
        "Phone security settings"
    )

    /**
     * Every piece of saved state (kept ids, last report, cached bad-app list) lives in this one
     * preferences file.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("phonescan", Context.MODE_PRIVATE)

    // ── Kept / report persistence ─────────────────────────────────────────────
    fun kept(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("kept", emptySet()) ?: emptySet()

    /**
     * Writes a new set built from the stored one plus key rather than changing the set returned by
     * getStringSet; a duplicate key leaves the set unchanged, and apply saves in the background.
     */
    fun keep(ctx: Context, key: String) {
        prefs(ctx).edit().putStringSet("kept", kept(ctx) + key).apply()
    }

    /**
     * A zero time means run has never finished, so null; otherwise the finish time in epoch millis
     * is paired with the number of findings saved then.
     */
    fun lastReport(ctx: Context): Pair<Long, Int>? {
        val t = prefs(ctx).getLong("last_time", 0)
        if (t == 0L) return null
        return t to prefs(ctx).getInt("last_count", 0)
    }

    // ── Installer source ──────────────────────────────────────────────────────
    private fun installer(pm: PackageManager, pkg: String): String? = try {
        // On API 30+ the installer comes from InstallSourceInfo, earlier from the deprecated call;
        // any failure yields null, which is never in trustedStores, so the app counts as not from
        // a store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
    } catch (e: Exception) { null }

    // ── Parse enabled-component lists from Settings.Secure ────────────────────
    private fun secureList(ctx: Context, key: String): Set<String> = try {
        // Entries are ':'-separated "package/ServiceClass" names, and keeping the part before '/'
        // gives package names, e.g. "a.b/a.b.Svc:c.d/.X" becomes {a.b, c.d}; a missing setting
        // gives an empty set.
        val raw = Settings.Secure.getString(ctx.contentResolver, key) ?: ""
        raw.split(':').mapNotNull { it.substringBefore('/').trim().takeIf { s -> s.isNotEmpty() } }
            .toSet()
    } catch (e: Exception) { emptySet() }

    // ── Can-overlay (SYSTEM_ALERT_WINDOW granted to this app's uid) ───────────
    private fun canOverlay(ctx: Context, app: ApplicationInfo): Boolean = try {
        // The overlay app-op is checked for the app's own uid and package; only MODE_ALLOWED
        // counts, so a default or denied mode, or any exception, gives false.
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        val mode = ops.unsafeCheckOpNoThrow("android:system_alert_window", app.uid, app.packageName)
        mode == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) { false }

    // ── Fetch bad-app list ────────────────────────────────────────────────────
    /** Returns map of lowercase package → reason, or null on error. */
    private fun badApps(): Map<String, String>? = try {
        // A blocking network call with 6 s connect and read timeouts, so run and checkNewApp must
        // be called off the main thread.
        val c = java.net.URL(BAD_APPS_URL).openConnection() as java.net.HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 6000
        c.setRequestProperty("User-Agent", "Norva-Guard-Android")
        val body = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
        val json = org.json.JSONObject(body)

        val out = HashMap<String, String>()
        val arr = json.optJSONArray("apps")
        // Expects {"apps":[{"package":…,"reason":…}]}; entries that are not objects are skipped,
        // keys are lowercased so lookups with pkg.lowercase() match, and a later duplicate
        // overwrites the earlier reason. Any network or parse error makes the whole result null.
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out[o.optString("package").lowercase()] = o.optString("reason", "Reported as harmful")
        }
        out
    } catch (e: Exception) { null }

    // ── The review. progress(step, index, total, app label). ──────────────────
    fun run(ctx: Context, progress: (Int, Int, Int, String) -> Unit): ScanReport {
        val pm = ctx.packageManager
        val kept = kept(ctx)
        val findings = mutableListOf<Finding>()
        val passed = mutableListOf<String>()

        // API 33+ requires the PackageInfoFlags overload; a failure gives an empty list, so the
        // scan then covers zero apps.
        val all = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.getInstalledPackages(0)
        } catch (e: Exception) { emptyList() }
        // User apps only, and never ourselves.
        val apps = all.filter {
            val ai = it.applicationInfo
            // Apps with FLAG_SYSTEM are left out, as is this app's own package.
            ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && it.packageName != ctx.packageName
        }

        // Read once before the loop so every app is tested against the same snapshot of enabled
        // services.
        val a11y = secureList(ctx, "enabled_accessibility_services")
        val listeners = secureList(ctx, "enabled_notification_listeners")
        // Active admins are component names, and only their packages are kept; a null service or
        // admin list gives an empty set.
        val admins: Set<String> = try {
            ctx.getSystemService(DevicePolicyManager::class.java)
                ?.activeAdmins?.map { it.packageName }?.toSet() ?: emptySet()
        } catch (e: Exception) { emptySet() }

        // Step 4 is reported before the blocking fetch so the UI shows the bad-app step while
        // waiting; null from badApps means no app can be matched.
        progress(4, 0, apps.size, "")
        val bad = badApps()

        apps.forEachIndexed { i, info ->
            val ai = info.applicationInfo ?: return@forEachIndexed
            val label = try { pm.getApplicationLabel(ai).toString() } catch (e: Exception) { info.packageName }
            // The step shown follows the app's position, not which check runs: with 10 apps,
            // indexes 0–1 show step 0, 2–3 step 1, 4–5 step 2 and 6–9 step 3.
            val step = when {
                i < apps.size / 5 -> 0
                i < apps.size * 2 / 5 -> 1
                i < apps.size * 3 / 5 -> 2
                else -> 3
            }
            progress(step, i + 1, apps.size, label)

            val pkg: String = info.packageName
            val fromStore = installer(pm, pkg) in trustedStores
            val isA11y = pkg in a11y
            val isAdmin = pkg in admins
            val overlay = canOverlay(ctx, ai)
            val listens = pkg in listeners
            val badReason = bad?.get(pkg.lowercase())
            val id = "app:$pkg"

            // A kept app is skipped unless it is on the bad-app list.
            if (id in kept && badReason == null) return@forEachIndexed

            // Uninstall is always offered; further action keys are added for each power found,
            // with overlay offered only for apps not from a trusted store.
            val actions = mutableListOf("uninstall")
            if (isA11y) actions.add("accessibility")
            if (isAdmin) actions.add("admin")
            if (overlay && !fromStore) actions.add("overlay")

            // Only the first matching branch adds a finding, so the order sets priority: bad-list,
            // off-store with accessibility or admin, off-store with overlay or listener, plain
            // off-store, then store apps with accessibility, then admin. A store app with only
            // overlay or listener access yields nothing.
            when {
                badReason != null -> findings.add(Finding(id, "app", 2, label,
                    "On the NORVA bad-app list", "$badReason. Remove it.", pkg, actions))

                !fromStore && (isA11y || isAdmin) -> findings.add(Finding(id, "app", 2, label,
                    if (isA11y) "Can read your screen and tap for you" else "Can take over the phone",
                    "Not from the Play Store, and it has " +
                        (if (isA11y) "Accessibility access" else "device admin power") +
                        ". Banking scams use this to steal codes and passwords, and to stop you from uninstalling them.",
                    pkg, actions))

                !fromStore && (overlay || listens) -> findings.add(Finding(id, "app", 2, label,
                    if (overlay) "Can draw over other apps" else "Reads all your notifications",
                    "Not from the Play Store, and it can " +
                        (if (overlay) "put fake screens on top of your bank or email app"
                        else "read every notification, including login codes") + ".",
                    pkg, actions))

                !fromStore -> findings.add(Finding(id, "app", 1, label,
                    "Installed from outside the Play Store",
                    "Came from a download, not an app store. If you don't remember installing it, remove it.",
                    pkg, actions))

                isA11y -> findings.add(Finding(id, "app", 1, label,
                    "Can read your screen and tap for you",
                    "It's from an app store, so it's probably fine (password managers and helpers use this). Make sure you trust it.",
                    pkg, actions))

                isAdmin -> findings.add(Finding(id, "app", 1, label,
                    "Has device admin power",
                    "It can lock or wipe the phone and is harder to uninstall. Fine for work or Find My Device apps you set up yourself.",
                    pkg, actions))
            }
        }

        progress(5, apps.size, apps.size, "")

        // ── Phone settings ────────────────────────────────────────────────────
        val km = ctx.getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager is treated as no lock; settings use "set:" ids so keep() can
        // dismiss them just like apps.
        if (km != null && km.isDeviceSecure) {
            passed.add("Screen lock on")
        } else if ("set:lock" !in kept) {
            findings.add(Finding("set:lock", "setting", 2, "No screen lock", "Anyone can open your phone",
                "Without a PIN, pattern or fingerprint, anyone who picks up your phone gets your texts, email and bank apps.",
                "", listOf("security")))
        }

        var patchDays = -1
        try {
            // The patch date is parsed as yyyy-MM-dd and its age counted in whole days of
            // 86,400,000 ms; a parse failure leaves -1, which matches neither branch below, so no
            // result at all is given.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(Build.VERSION.SECURITY_PATCH)
            if (date != null) patchDays = ((System.currentTimeMillis() - date.time) / 86_400_000L).toInt()
        } catch (e: Exception) { }
        if (patchDays in 0..120) {
            passed.add("Security update recent")
        } else if (patchDays > 120 && "set:patch" !in kept) {
            // Months are whole 30-day blocks, e.g. a 150-day-old patch reads "5 months old"; a
            // future date gives a negative age and no result.
            findings.add(Finding("set:patch", "setting", 1, "Security update is ${patchDays / 30} months old",
                "Android security update",
                "Updates close the holes scammers use. Check for a system update. (Older phones may not get updates anymore.)",
                "", listOf("update")))
        }

        val adbOn = try {
            // A missing setting defaults to 0, read as off.
            Settings.Global.getInt(ctx.contentResolver, "adb_enabled", 0) == 1
        } catch (e: Exception) { false }
        if (adbOn) {
            if ("set:adb" !in kept) {
                findings.add(Finding("set:adb", "setting", 1, "USB debugging is on", "Developer setting",
                    "Lets a computer plugged into your phone control it. Turn it off unless you're a developer.",
                    "", listOf("developer")))
            }
        } else {
            passed.add("USB debugging off")
        }

        // Passes when no active admin belongs to a scanned user app, so admins from system apps
        // never block it, even if a user-app admin was kept.
        if (admins.none { admin -> apps.any { it.packageName == admin } }) {
            passed.add("No unknown admin apps")
        }

        // Credited only when the list was fetched, and matched on the finding's what text, so that
        // text must stay in step with the bad-list branch.
        if (bad != null && findings.none { it.what.startsWith("On the NORVA bad-app list") }) {
            passed.add("No known bad apps")
        }

        // Highest level first (2 before 1), ties by kind in alphabetical order, so app findings
        // come before setting findings of the same level.
        val sorted = findings.sortedWith(compareByDescending<Finding> { it.level }.thenBy { it.kind })
        // The saved count is of findings after kept items were skipped.
        prefs(ctx).edit().putLong("last_time", System.currentTimeMillis()).putInt("last_count", sorted.size).apply()
        return ScanReport(System.currentTimeMillis(), apps.size, sorted, passed, bad != null)
    }

    /** Bad-app list, refreshed at most every 12 hours; falls back to the saved copy. */
    private fun badAppsCached(ctx: Context): Map<String, String> {
        val p = prefs(ctx)
        // 43,200,000 ms is 12 hours, and a never-fetched list (bad_time 0) always triggers a
        // fetch; if the fetch fails, the saved copy is used however old it is, and with no saved
        // copy the result is an empty map.
        if (System.currentTimeMillis() - p.getLong("bad_time", 0L) > 43_200_000L) {
            val fresh = badApps()
            if (fresh != null) {
                // Saved as a flat JSON object of package to reason, the shape read back below.
                p.edit().putString("bad_json", JSONObject(fresh).toString())
                    .putLong("bad_time", System.currentTimeMillis()).apply()
                return fresh
            }
        }
        return try {
            val o = JSONObject(p.getString("bad_json", "{}") ?: "{}")
            o.keys().asSequence().associateWith { o.optString(it) }
        } catch (e: Exception) { emptyMap() }
    }

    /** Check a single just-installed app. */
    fun checkNewApp(ctx: Context, pkg: String): Finding? {
        // This app never flags itself; any lookup failure also returns null.
        if (pkg == ctx.packageName) return null
        val pm = ctx.packageManager
        val info = try {
            // GET_PERMISSIONS fills requestedPermissions, which the SMS check needs.
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
        } catch (e: Exception) { return null }

        val ai = info.applicationInfo ?: return null
        // System apps are never judged here.
        if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) return null

        val label = try { pm.getApplicationLabel(ai).toString() } catch (e: Exception) { pkg }
        val badReason = badAppsCached(ctx)[pkg.lowercase()]
        val fromStore = installer(pm, pkg) in trustedStores
        val perms = info.requestedPermissions?.toSet() ?: emptySet()
        val readsSms = perms.any { it == "android.permission.READ_SMS" || it == "android.permission.RECEIVE_SMS" }

        // Accessibility for this package?
        var isA11y = false
        // Any service in the package that handles the accessibility service action counts, whether
        // or not the user has turned it on, unlike run, which uses enabled services.
        try {
            @Suppress("DEPRECATION")
            isA11y = pm.queryIntentServices(
                Intent("android.accessibilityservice.AccessibilityService").setPackage(pkg), 0
            ).isNotEmpty()
        } catch (e: Exception) { }

        // Device-admin for this package? Query the receivers that handle the device-admin
        // intent for this package. Empty list = no admin.
        var isAdmin = false
        try {
            // Likewise, any receiver declared for the device-admin action counts, whether or not
            // the admin is active.
            isAdmin = pm.queryBroadcastReceivers(
                Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                    .setPackage(pkg), 0
            ).isNotEmpty()
        } catch (e: Exception) { }

        val id = "app:$pkg"

        // Apps from a trusted store that are not on the list return null, whatever powers they
        // request.
        return when {
            // a known bad app always flags.
            badReason != null -> Finding(id, "app", 2, label,
                "On the NORVA bad-app list",
                "$badReason. Remove it.",
                pkg, listOf("uninstall"))

            !fromStore -> if (!isA11y && !isAdmin && !readsSms) {
                Finding(id, "app", 1, label,
                    "Installed from outside the Play Store",
                    "If you didn't mean to install it, or someone told you to, remove it.",
                    pkg, listOf("uninstall"))
            } else {
                // Only the powers found are listed, e.g. accessibility plus SMS gives "read your
                // screen and tap for you, read your texts and login codes".
                val powers = listOfNotNull(
                    if (isA11y) "read your screen and tap for you" else null,
                    if (isAdmin) "take over the phone" else null,
                    if (readsSms) "read your texts and login codes" else null
                ).joinToString(", ")
                Finding(id, "app", 2, label,
                    "Not from the Play Store, and it asks for a lot of power",
                    "It can $powers. If someone on the phone told you to install it, it's a scam. Remove it.",
                    pkg, listOf("uninstall"))
            }

            else -> null
        }
    }

    /** True if a package is installed. */
    fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        // Any exception, including a missing package, is read as not installed.
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: Exception) { false }
}
