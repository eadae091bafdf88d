/*
 * Runs the app's whole UI from one Compose function that routes between screens by a string held
 * in screenState. Routes are plain names or prefixed ids such as "chat:42" and "scam:7". The main
 * when block parses the route to pick a screen, and BackHandler maps each route to its parent.
 * readSetup reads role and permission status again whenever refresh, Store.changes or the local
 * ver counter changes, and each activity-result launcher bumps ver so that returning from a system
 * dialog refreshes it. backTo holds where certain subscreens go back to.
 */
package com.valroza.android

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.valroza.android.core.Alerts
import com.valroza.android.core.Contacts
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import com.valroza.android.ui.C
import com.valroza.android.ui.ChatScreen
import com.valroza.android.ui.CallsScreen
import com.valroza.android.ui.CheckScreen
import com.valroza.android.ui.EmergencyScreen
import com.valroza.android.ui.HomeScreen
import com.valroza.android.ui.IdentityScreen
import com.valroza.android.ui.MessagesScreen
import com.valroza.android.ui.NewChatScreen
import com.valroza.android.ui.PhoneScanScreen
import com.valroza.android.ui.ReportScreen
import com.valroza.android.ui.ScamOpenScreen
import com.valroza.android.ui.SettingsScreen
import com.valroza.android.ui.SetupActions
import com.valroza.android.ui.SetupState
import com.valroza.android.ui.SwitchScreen
import com.valroza.android.ui.TextsScreen
import com.valroza.android.ui.VpnScreen

/**
 * These are the bottom-navigation routes, in display order. Membership here decides whether the
 * nav bar shows and what goReport stores as backTo.
 */
private val tabs = listOf("home", "calls", "texts", "settings")

/**
 * screenState and draftState come from the caller rather than being remembered here, so the caller
 * holds the current route and the chat draft. A new refresh value forces readSetup to run again.
 */
@Composable
fun SaidahApp(refresh: Int, screenState: MutableState<String>, draftState: MutableState<String>) {
    // Reading or assigning screen goes straight to screenState, so every navigation in this
    // function is just an assignment to it.
    var screen by screenState
    val ctx = LocalContext.current
    // This value is passed to most screens as their refresh input and also keys the setup
    // recomputation.
    val changes by Store.changes.collectAsState()
    // This is the number shown by ReportScreen, and only goReport sets it.
    var reportFor by remember { mutableStateOf("") }
    var backTo by remember { mutableStateOf("home") }   // where subscreens return to
    var ver by remember { mutableIntStateOf(0) }        // bump to re-read setup (after role grants)
    // The result is cached across recompositions. A permission changed by any path other than the
    // launchers is not seen until refresh, changes or ver changes.
    val setup = remember(refresh, changes, ver) { readSetup(ctx) }
    // This is read once and kept; appVersion yields "" if the lookup fails.
    val version = remember { appVersion(ctx) }
    // Re-read setup once a system setting/permission screen hands control back.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { ver++ }
    // Became default-SMS? Then open the in-app texts.
    var smsFailed by remember { mutableStateOf(false) }
    // Unlike settingsLauncher, this launcher checks the outcome. If the app is now the default SMS
    // app it clears smsFailed and opens "texts"; otherwise it sets smsFailed, which feeds
    // SwitchScreen's needFallback.
    val askSms = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ver++
        if (Sms.isDefault(ctx)) { smsFailed = false; screen = "texts" } else { smsFailed = true }
    }
    // The grant result is ignored, because bumping ver lets readSetup report the new state either
    // way.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ver++ }

    // These callbacks go only to SettingsScreen. The ones that call startActivity directly do not
    // bump ver, so their effect shows only when another key changes.
    val actions = SetupActions(
        requestCallScreening = {
            val rm = ctx.getSystemService(RoleManager::class.java)
            if (rm?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true) {
                // The request is made only if the device offers the role; otherwise the action
                // does nothing.
                settingsLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
            }
        },
        openNotificationListener = {
            ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        },
        requestContacts = { permLauncher.launch(Manifest.permission.READ_CONTACTS) },
        requestNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that, or
                // once it is granted, the else branch opens this app's notification settings
                // instead.
                permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Already granted / not needed on this version — open app notification settings.
                ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
            }
        },
        openAppSettings = { openAppSettings(ctx) },
        // A dedicated, prominent path to full messaging (claim SMS + open in-app texts).
        switchToMessaging = { screen = "switch" },
        // Escape hatch: open the system "default apps" settings.
        openDefaultAppsSettings = {
            try { ctx.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
            catch (_: Exception) { openAppSettings(ctx) }
        }
    )

    // backTo is the current tab, or "home" for any other screen. For example, reporting from
    // "calls" returns to "calls", while reporting from "chat:5" returns to "home".
    val goReport = { number: String ->
        reportFor = number
        backTo = if (screen in tabs) screen else "home"
        screen = "report"
    }
    // Back is disabled on "home", so the system handles it there.
    BackHandler(enabled = screen != "home") {
        // Leaving a chat clears the shared draft, as the chat's own back arrow does.
        if (screen.startsWith("chat:")) draftState.value = ""
        // Back from a subscreen returns to where it was opened from; tab screens go to Home.
        screen = when {
            // These subscreens return to whatever backTo holds at the time.
            screen == "report" || screen == "check" || screen == "emergency" ||
                screen == "identity" || screen == "vpn" -> backTo
            // Chat, new-chat and inbox routes all fall back to the texts tab.
            screen.startsWith("chat:") || screen == "newchat" || screen == "inbox" -> "texts"
            // An opened scam item returns to the scam hub, and the next back from the hub goes to
            // "texts".
            screen.startsWith("scam:") -> "scam"
            screen == "scam" -> "texts"
            screen == "switch" -> "settings"
            else -> "home"
        }
    }

    // Tabs, the inbox and the scam hub show the bottom nav.
    val showNav = screen in tabs || screen == "inbox" || screen == "scam"
    // pad includes the nav bar height when it is shown, so content is not hidden under it.
    Scaffold(
        containerColor = C.bg,
        bottomBar = {
            if (showNav) NavigationBar(containerColor = C.nav) {
                // Tapping a tab sets the route directly; it neither changes backTo nor clears the
                // chat draft.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = screen == tab,
                        onClick = { screen = tab },
                        icon = {},
                        label = { Text(tab) },
                    )
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Prefix checks run first, then exact names. Anything unmatched, including "home" and
            // unknown strings, falls through to HomeScreen.
            when {
                // An id that is not numeric becomes -1L instead of throwing. onBack clears the
                // draft, matching BackHandler.
                screen.startsWith("chat:") -> ChatScreen(
                    screen.removePrefix("chat:").toLongOrNull() ?: -1L, changes, draftState.value,
                    onBack = { draftState.value = ""; screen = "texts" }, onReport = goReport,
                )
                // A jump to "emergency" from here sets backTo to "texts", so leaving emergency
                // lands on the texts tab.
                screen.startsWith("scam:") -> ScamOpenScreen(
                    screen.removePrefix("scam:").toLongOrNull() ?: -1L,
                    onBack = { screen = "scam" }, onReport = goReport,
                    onScreen = { if (it == "emergency") backTo = "texts"; screen = it },
                )
                // backTo is read only when back is pressed, so it must already be set by whichever
                // screen opened this one.
                screen == "emergency" -> EmergencyScreen(
                    changes, onBack = { screen = backTo },
                )
                screen == "identity" -> IdentityScreen(
                    onBack = { screen = backTo },
                )
                screen == "vpn" -> VpnScreen(
                    onBack = { screen = backTo },
                )
                // "scan" is not in BackHandler's list and falls to its else branch, so system back
                // also goes "home".
                screen == "scan" -> PhoneScanScreen(
                    onBack = { screen = "home" },
                )
                screen == "newchat" -> NewChatScreen(
                    onBack = { screen = "texts" },
                    onOpenThread = { id -> screen = "chat:$id" },
                )
                screen == "switch" -> {
                    // needFallback is true only after a failed SMS-role attempt while
                    // setup.fullFilter is still false.
                    SwitchScreen(
                        onBack = { screen = "settings" },
                        needFallback = smsFailed && !setup.fullFilter,
                        openDefaultAppsSettings = {
                            try { ctx.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
                            catch (_: Exception) { openAppSettings(ctx) }
                        },
                        openAppSettings = { openAppSettings(ctx) },
                        requestSmsRole = {
                            val rm = ctx.getSystemService(RoleManager::class.java)
                            if (rm?.isRoleAvailable(RoleManager.ROLE_SMS) == true && !rm.isRoleHeld(RoleManager.ROLE_SMS)) {
                                // A launch that throws is treated as a refusal. When the role is
                                // unavailable or already held, the code checks the default-SMS
                                // state directly instead.
                                try { askSms.launch(rm.createRequestRoleIntent(RoleManager.ROLE_SMS)) } catch (_: Exception) { smsFailed = true }
                            } else if (Sms.isDefault(ctx)) { screen = "texts" } else { smsFailed = true }
                        },
                    )
                }
                // These three routes share one branch. Without fullFilter, all of them show the
                // same TextsScreen.
                screen == "texts" || screen == "inbox" || screen == "scam" -> {
                    // scamMode is true only on the "scam" route; threads open as "chat:id" and
                    // scam items as "scam:id".
                    if (setup.fullFilter) MessagesScreen(
                        refresh = changes,
                        scamMode = screen == "scam",
                        onOpenThread = { screen = "chat:$it" },
                        onOpenScam = { screen = "scam:$it" },
                        onNewChat = { screen = "newchat" },
                    )
                    else TextsScreen(changes, setup, { route ->
                        if (route == "emergency") backTo = "texts"; screen = route
                    }, goReport)
                }
                else -> when (screen) {
                    "calls" -> CallsScreen(changes, onReport = goReport)
                    "settings" -> SettingsScreen(changes, setup, actions, version)
                    "check" -> CheckScreen(onBack = { screen = backTo }, onReport = goReport,
                        onScreen = { screen = it })
                    "report" -> ReportScreen(reportFor, version, onBack = { screen = backTo })
                    else -> HomeScreen(changes, setup, version,
                        onScreen = { route ->
                            when (route) {
                                "identity", "vpn", "check", "emergency" -> backTo = "home"
                            }
                            screen = route
                        },
                        onReport = goReport)
                }
            }
        }
    }
}

/** Opens this app's system settings page. */
private fun openAppSettings(ctx: Context) {
    // The "package:" URI points the details page at this app itself.
    ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.packageName)))
}

/**
 * Builds a fresh snapshot of setup status each time it is called and keeps nothing between calls.
 */
private fun readSetup(ctx: Context): SetupState {
    val rm = ctx.getSystemService(RoleManager::class.java)
    // A null RoleManager counts as not holding the role.
    val callScreening = rm?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
    // The listener counts as enabled when this package appears among the enabled listener
    // packages.
    val notificationListener = NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    // Notifications count as on only if the app-level switch is on AND (on Android 13+) the system
    // notification permission is granted — otherwise our alerts silently never post.
    val notifications = Alerts.enabled(ctx)
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
    // The arguments are positional, so their order must match SetupState's constructor.
    return SetupState(
        callScreening,
        notificationListener,
        Contacts.allowed(ctx),
        notifications,
        Sms.isDefault(ctx),
    )
}

/**
 * Returns "" when versionName is null or the package lookup throws, so callers always get a
 * string.
 */
fun appVersion(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
} catch (e: Exception) { "" }
