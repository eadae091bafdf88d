/*
 * Opens Home, Settings and the Premium card by tab, and checks that what they show and do agrees
 * with Store, PremiumKey and saved preferences. Home's inputs are set up by granting one
 * permission and writing the scan preference file directly, so its counts come from known values.
 * The settings test empties the block list and resets silenceUnknown before opening the screen, so
 * it starts from a known state. tap() scrolls before clicking because the targets sit further down
 * the page.
 */
package com.valroza.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.PremiumKey
import com.valroza.android.core.Store
import com.valroza.android.stubs.Servers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, Settings and the Premium card, each opened through MainActivity's tab route. */
@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun open(tab: String) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", tab))

    /**
     * With substring false, hasText needs the whole node text to match, and callers pass true for
     * partial lines. Up to 15 seconds.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the node into view before clicking, for buttons lower on the page.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun homeShowsMissingSetupAndLastScan() {
        // Contacts granted: call screening, text checks and alerts are still missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // What PhoneScan.run leaves behind: when, and how many findings.
        app.getSharedPreferences("phonescan", Context.MODE_PRIVATE).edit()
            .putLong("last_time", System.currentTimeMillis()).putInt("last_count", 2).commit()
        open("home")
        // Three setup steps are expected to remain when contacts access is the only permission
        // granted.
        waitForText("3 setup steps missing")
        // Substring match, because the findings count sits inside a longer last-scan line.
        rule.onNode(hasText("2 findings", substring = true)).assertExists()
    }

    @Test fun settingsSavesOptionsUnblocksAndChecksForUpdates() {
        Servers.start()
        // Clears every blocked number, so the one added next is the only row with an Unblock
        // button.
        Store.blockedNumbers().keys.forEach { Store.unblock(it) }
        Store.block("+1 555 123 4567", "Blocked by you")
        Store.setOption("silenceUnknown", false)
        open("settings")
        // Second switch: "Silence unknown callers". It flips on screen and back, and Store agrees.
        val silence = rule.onAllNodes(isToggleable())[1]
        silence.performScrollTo().performClick()
        // Waits for the click's state change to settle before Store is read.
        rule.waitForIdle()
        assertTrue(Store.silenceUnknown)
        silence.assertIsOn().performClick()
        rule.waitForIdle()
        assertFalse(Store.silenceUnknown)
        silence.assertIsOff()

        // The number is stored from an international form with spaces but shown formatted. The
        // check below looks it up by its bare ten digits.
        waitForText("(555) 123-4567")
        tap("Unblock")
        rule.waitForIdle()
        // Looked up by its ten digits, the unblocked number must have no block reason left.
        assertNull(Store.blockReason("5551234567"))
        rule.onNodeWithText("(555) 123-4567").assertDoesNotExist()

        // The app is 1.0.1; the update stand-in publishes 1.0.7.
        tap("Check for updates")
        waitForText("Version 1.0.7 is available.")
        rule.onNodeWithText("Download full version").assertExists()
    }

    /**
     * A key that the server doesn't know leaves the plan free. An invite code first brings up an
     * email field and is refused after that.
     */
    @Test fun premiumKeyAndInviteAreRefused() {
        Servers.start()
        open("settings")
        // The key field is the first editable field on the settings page, and it is reused for the
        // invite code.
        val keyField = rule.onAllNodes(hasSetTextAction())[0]
        keyField.performScrollTo().performTextInput("SAIDAH-ABCD-EFGH-IJKL-MNOP")
        tap("Activate")
        waitForText("That key wasn't found. Check it and try again.")
        assertFalse(PremiumKey.load(app).premium)

        // An invite code asks for an email first, then the server refuses it.
        keyField.performTextReplacement("FRIEND2024")
        tap("Activate")
        // The email field appears only after the first Activate with an invite code, so it is
        // found by its label together with the text action.
        rule.onNode(hasSetTextAction() and hasText("Your email (for this invite)"))
            .performScrollTo().performTextInput("alex@example.com")
        tap("Activate")
        waitForText("That invite code isn't valid.")
        assertFalse(PremiumKey.load(app).premium)
        // The plan label shows the screen, and not only the stored key, is still in the free
        // state.
        rule.onNodeWithText("Free plan").assertExists()
    }
}
