package com.valroza.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.valroza.android.core.IdentityApi
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import com.valroza.android.core.Vpn
import com.valroza.android.ui.SaidahTheme

/**
 * Holds the navigation state shared between intent routing and the Compose UI, so an intent can
 * change the screen without recreating the activity.
 */
class MainActivity : ComponentActivity() {
    // Bumped on each foreground.
    val resumeTick = mutableIntStateOf(0)
    // Current screen + in-progress compose text, hoisted here so a share /
    // sendto intent that arrives while we're already running can route in place.
    val screen = mutableStateOf("home")
    val draft = mutableStateOf("")

    // Observe the global message store so the inbox/chats refresh whenever a new
    // SMS/MMS lands, whether or not SAIDAH is the default SMS app.
    private val smsObserver = object : android.database.ContentObserver(android.os.Handler(android.os.Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) { Store.bump() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Routes the launch intent before setContent, so the first composition already opens on
        // the target screen.
        handle(intent)
        // Descendant notifications are on, so any change under the message store triggers a bump.
        // If registration throws, the app still runs but lists won't refresh live.
        try { contentResolver.registerContentObserver(android.net.Uri.parse("content://mms-sms/"), true, smsObserver) } catch (_: Exception) {}
        setContent {
            SaidahTheme { SaidahApp(resumeTick.intValue, screen, draft) }
        }
    }

    override fun onDestroy() {
        // Unregisters before super so the observer can't call Store.bump() on a destroyed
        // activity.
        try { contentResolver.unregisterContentObserver(smsObserver) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun handle(intent: Intent?) {
        intent ?: return
        // A "tab" extra is an internal route and wins outright. Any SMS data on the same intent is
        // ignored.
        intent.getStringExtra("tab")?.let { screen.value = it; return }  // internal jump (notification)
        val data = intent.data ?: return
        if (data.scheme !in setOf("sms", "smsto", "mms", "mmsto")) return
        // Example: "smsto:+15551234567,+15559876543?body=hi" gives "+15551234567". The query is
        // dropped and only the first recipient is kept.
        val number = data.schemeSpecificPart.substringBefore('?')
            .split(',', ';').firstOrNull()?.trim().orEmpty()
        // Prefers "sms_body" over EXTRA_TEXT. With neither present the draft is cleared, not kept.
        draft.value = intent.getStringExtra("sms_body")
            ?: intent.getStringExtra(android.content.Intent.EXTRA_TEXT).orEmpty()
        if (number.isNotBlank() && Sms.isDefault(this)) {
            // Open the existing chat for this number rather than a fresh
            // compose — off the main thread.
            Thread {
                // Any lookup failure becomes -1, which falls back to "newchat".
                val tid = try { Sms.threadFor(this, number) } catch (_: Exception) { -1L }
                // Compose state is written back on the UI thread.
                runOnUiThread { screen.value = if (tid >= 0) "chat:$tid" else "newchat" }
            }.start()
        } else {
            // No number, or not the default SMS app.
            screen.value = if (Sms.isDefault(this)) "newchat" else "home"
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick.intValue++
        // Flush a queued ghost-kill ping + re-check Premium, off the main thread.
        val ver = appVersion(this)
        Thread {
            com.valroza.android.core.GhostKill.sendPending(ver)
            // Re-check Premium on each launch.
            com.valroza.android.core.PremiumKey.refresh(this)
            // Refresh the VPN servers and the identity flag; if either changed,
            // bump so the UI updates live.
            val before = Vpn.available(this) to IdentityApi.enabledCached(this)
            Vpn.servers(this)
            IdentityApi.refreshEnabled(this)
            val after = Vpn.available(this) to IdentityApi.enabledCached(this)
            if (before != after) Store.bump()
        }.start()
    }

    // Routes an intent delivered to an already-running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }
}
