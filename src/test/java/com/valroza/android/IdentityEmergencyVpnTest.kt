/*
 * Exercises the identity, emergency and VPN screens end to end through MainActivity, with helpers
 * to open a tab, wait for text and find a text field by its label. The identity test runs email,
 * code, results and then password checks, and uses Servers.lastCode to read the code that was
 * issued. The emergency test answers contact picks through PickedContacts, registered under the
 * contacts authority, and holds the SOS button on the Compose test clock. The VPN test checks the
 * plans screen, Vpn's server list and the connect refusal without Premium.
 */
package com.valroza.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.Sms
import com.valroza.android.core.Trusted
import com.valroza.android.core.Vpn
import com.valroza.android.stubs.MessageStore
import com.valroza.android.stubs.Servers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Identity, emergency contacts and the VPN, each opened from MainActivity's route. */
@RunWith(RobolectricTestRunner::class)
class IdentityEmergencyVpnTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun open(tab: String) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", tab))

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds an editable node whose text includes [label], so it fails if two fields share that
     * label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test fun identityChecksEmailBreachesAndPasswords() {
        Servers.start()
        val scenario = open("identity")
        field("Email").performTextInput("alex@example.com")
        rule.onNodeWithText("Send my code").performClick()
        waitForText("6-digit code")
        field("6-digit code").performTextInput("000000")
        rule.onNodeWithText("Show my results").performClick()
        waitForText("That code isn't right. Check the email and try again.")
        // Replaces the wrong code with the one last issued for this email; !! fails the test if
        // none was sent.
        field("6-digit code").performTextReplacement(Servers.lastCode("alex@example.com")!!)
        rule.onNodeWithText("Show my results").performClick()
        waitForText("ShopLane")
        rule.onNodeWithText("FitTrackr").assertExists()
        // Coming back restores the results from the saved token.
        scenario.onActivity { it.screen.value = "home" }
        rule.onNodeWithText("ShopLane").assertDoesNotExist()
        scenario.onActivity { it.screen.value = "identity" }
        waitForText("ShopLane")

        field("Password").performTextInput("letmein")
        rule.onNodeWithText("Check").performScrollTo().performClick()
        // Substring match: the shown line continues past the quoted part.
        waitForText("This password has leaked 1,267,489 times", substring = true)
        field("Password").performTextInput("a fresh and long one 2026")
        rule.onNodeWithText("Check").performScrollTo().performClick()
        waitForText("Good: this password isn't in any known leak", substring = true)
    }

    /**
     * Adds two people through the picker, reorders them, then holds SOS and expects one call to
     * the first person and a text to each.
     */
    @Test fun emergencyAddsPeopleAndSosCallsFirstAndTextsAll() {
        MessageStore.register()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        Robolectric.setupContentProvider(PickedContacts::class.java, "com.android.contacts")
        val scenario = open("emergency")
        // Each round taps Add, takes the picker intent the screen started, and answers it with the
        // data URI for id 1 and then id 2, adding two people in that order.
        for (id in listOf("1", "2")) {
            rule.onNodeWithText("Add from my contacts", substring = true).performClick()
            scenario.onActivity {
                val asked = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.parse("content://com.android.contacts/data/$id")))
            }
        }
        waitForText("Bob")
        // onNodeWithText fails if several nodes match, so only one Make first button may be on
        // screen. After the tap, the second person picked leads Trusted's list.
        rule.onNodeWithText("Make first").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Bob", "Ann"), Trusted.list(app).map { it.name })
        // Becoming the default SMS app while the screen is open makes SOS text everyone itself.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)

        // The button's label changes while it is held, so the node is matched by either text.
        val sos = rule.onNode(hasText("Hold for 3 seconds") or hasText("Keep holding…"))
        sos.performScrollTo().performTouchInput { down(center) }
        // Advances the Compose test clock 200 ms past the 3-second hold, without waiting in real
        // time.
        rule.mainClock.advanceTimeBy(3_200)
        sos.performTouchInput { up() }
        waitForText("Calling Bob", substring = true)
        // The call intent goes only to the number of the person listed first.
        scenario.onActivity { assertEquals("+15552010002", shadowOf(it).nextStartedActivity.data.schemeSpecificPart) }
        // Two conversations, one for each person, show that SOS texted both.
        rule.waitUntil(10_000) { Sms.conversations(app).size == 2 }
        assertEquals(setOf("+15552010001", "+15552010002"), Sms.conversations(app).flatMap { it.addresses }.toSet())
    }

    @Test fun vpnShowsPlansWithoutPremiumAndListsServers() {
        Servers.start()
        open("vpn")
        waitForText("The VPN comes with Premium")
        // Waits until Vpn reports servers available before servers() is read, whose !! would
        // otherwise fail on null.
        rule.waitUntil(15_000) { Vpn.available(app) }
        assertEquals(listOf("US East", "EU West", "Asia South"), Vpn.servers(app)!!.map { it.name })
        // For a free user, connect returns a message naming the required plan.
        assertEquals("The VPN comes with Example Premium.", Vpn.connect(app, "us-east"))
        // The tunnel library's VPN service is declared, so GoBackend can start it on a phone.
        assertEquals(1, app.packageManager.queryIntentServices(
            Intent("android.net.VpnService").setPackage(app.packageName), 0).size)
    }

    /** The phone's contact picker result: a data row with a name and a number. */
    class PickedContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row for path ids "1" and "2" and an empty cursor for any other id.
         * Projection, selection and sort order are ignored.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                when (uri.lastPathSegment) {
                    "1" -> addRow(arrayOf("Ann", "+15552010001"))
                    "2" -> addRow(arrayOf("Bob", "+15552010002"))
                }
            }
        /**
         * The write methods do nothing; the screen only queries this provider.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
