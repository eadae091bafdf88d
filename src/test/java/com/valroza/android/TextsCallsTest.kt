package com.valroza.android

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.Event
import com.valroza.android.core.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Texts tab when not the default SMS app, the Switch screen, and the Calls tab. */
@RunWith(RobolectricTestRunner::class)
class TextsCallsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Store lives on between tests in one JVM: start from an empty log.
    @Before fun clearLog() = Store.events().forEach { Store.removeEvent(it.id) }

    private fun open(tab: String) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", tab))

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun textsShowFlaggedTextAndSwitchFallsBackWhenRefused() {
        // As TextWatcher logs a flagged text from another messaging app.
        Store.addEvent(Event(Store.newId(), System.currentTimeMillis(), "text", "flagged",
            "(555) 000-1111", "Likely scam", "Your parcel is held. Pay the fee today.", 2, listOf("Asks for money")))
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        val scenario = open("texts")
        waitForText("Your parcel is held. Pay the fee today.")
        rule.onNodeWithText("Likely scam").assertExists()
        rule.onNodeWithText("• Asks for money").assertExists()

        tap("Switch to full messaging")
        tap("Make SAIDAH my texting app")
        // Android is asked for the SMS role, and says no.
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.action)
            assertEquals(RoleManager.ROLE_SMS, asked.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        }
        waitForText("Android didn't let SAIDAH switch")
        rule.onNodeWithText("Open default apps").assertExists()
    }

    @Test fun callsShowVerdictAndBlockThenUnblock() {
        // As ScreeningService logs a call the online check blocked.
        Store.addEvent(Event(Store.newId(), System.currentTimeMillis(), "call", "blocked",
            "(555) 222-3333", "GhostKill.us: 12 reports", "", 0, listOf("Robocall")))
        open("calls")
        waitForText("GhostKill.us: 12 reports")
        rule.onNodeWithText("Blocked").assertExists()

        tap("Block")
        waitForText("Unblock")
        assertEquals("Blocked by you", Store.blockReason("5552223333"))
        tap("Unblock")
        waitForText("Block")
        assertNull(Store.blockReason("5552223333"))
    }
}
