package com.valroza.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.Alerts
import com.valroza.android.core.Store
import com.valroza.android.core.Verdict
import com.valroza.android.service.TextWatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Texts shown by other messaging apps, and each alert opening its screen. */
@RunWith(RobolectricTestRunner::class)
class WatcherAlertsTest {
    // Tracks the activity's Compose root for this test only, so it doesn't outlive the test.
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun posted(title: String, text: String) =
        Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title).setContentText(text).build()

    @Test fun scamNotificationFromMessagingAppIsReplacedByAlert() {
        val watcher = Robolectric.setupService(TextWatcher::class.java)
        val shadow = shadowOf(watcher)
        shadow.addActiveNotification("com.google.android.apps.messaging", 1,
            posted("+1 555 201 0100", "Your account is suspended. Verify your account now and pay with gift cards."))
        shadow.addActiveNotification("com.google.android.apps.messaging", 2, posted("Mom", "See you at dinner"))
        watcher.activeNotifications.toList().forEach { watcher.onNotificationPosted(it) }

        // The scam is cancelled and replaced; the contact-named sender is left alone.
        assertEquals(listOf("Mom"), watcher.activeNotifications.map { it.notification.extras.getString(Notification.EXTRA_TITLE) })
        val e = Store.events().first()
        assertEquals("flagged" to "(555) 201-0100", e.action to e.who)
        assertEquals(2, e.level)
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Likely scam: text from (555) 201-0100" })
        assertEquals(setOf("Mom", "+1 555 201 0100"), Store.timings().take(2).map { it.sender }.toSet())
    }

    @Test fun eachAlertOpensItsScreen() {
        Alerts.blockedCall(app, "(555) 201-0100", "On your block list")
        Alerts.scamText(app, "(555) 201-0101", Verdict(2, "Likely scam", listOf("Asks for gift cards.")))
        Alerts.message(app, "Ann", "Hi", 7, false)
        Alerts.stoppedText(app, "(555) 201-0102")
        val routes = nm.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        // The first tap starts the activity; the others reach it while it runs (onNewIntent).
        val controller = Robolectric.buildActivity(MainActivity::class.java, routes.first()).setup()
        val seen = mutableListOf(controller.get().screen.value)
        routes.drop(1).forEach { controller.newIntent(it); seen += controller.get().screen.value }
        assertEquals(setOf("calls", "texts", "chat:7", "scam"), seen.toSet())
    }
}
