/*
 * Drives the Check and Report screens through MainActivity with Compose test finders, and feeds
 * incoming calls straight to ScreeningService, then compares what Store and GhostKill hold
 * afterwards. Each test calls Servers.start() first and uses numbers from newNumber(), so report
 * counts from earlier tests in the same process can't leak into the counts it expects. Reports
 * added with Store.addReport are followed by GhostKill.sendPending before any screen or the
 * service reads them, and that order matters. The screen under test is picked by the "tab" extra
 * that open() puts on the launch intent.
 */
package com.valroza.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.GhostKill
import com.valroza.android.core.ScamCheck
import com.valroza.android.core.Store
import com.valroza.android.service.ScreeningService
import com.valroza.android.stubs.Servers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import kotlin.random.Random

/** The Check and Report screens, and call screening. */
@RunWith(RobolectricTestRunner::class)
class CheckReportCallTest {
    /**
     * Empty rule: it launches nothing itself and attaches to whatever activity ActivityScenario
     * starts, so each test opens its own MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    // A fresh number each run: the server stand-in keeps reports for as long as it runs.
    private fun newNumber() = "5" + (1..9).joinToString("") { Random.nextInt(10).toString() }

    /**
     * Passes the screen name as the "tab" extra, the route MainActivity uses to pick its first
     * screen.
     */
    private fun open(tab: String) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", tab))

    /**
     * Polls up to 15 seconds for any node whose text contains [text]. waitUntil throws when time
     * runs out, and that fails the test. Substring matching lets a short phrase hit a longer line,
     * such as a count inside a sentence.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The same input field is used twice: first with a number that has two reports, then with a
     * link whose verdict must replace the number-only report button.
     */
    @Test fun checkFindsReportedNumberAndJudgesLink() {
        Servers.start()
        val number = newNumber()
        // Exactly two fresh reports, uploaded by sendPending, produce the "Reported 2 times" text
        // waited for below.
        repeat(2) { Store.addReport(number, "scam", "") }
        GhostKill.sendPending("test")
        open("check")
        // hasSetTextAction is expected to match a single editable field here, because onNode fails
        // when more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput(number)
        compose.onNodeWithText("Check").performClick()
        waitForText("Reported 2 times")
        compose.onNodeWithText("Suspicious").assertExists()
        compose.onNodeWithText("Report this number").assertExists()
        compose.onNodeWithText("Add someone you trust").assertExists()

        val link = "http://account-verify.example/login"
        compose.onNode(hasSetTextAction()).performTextReplacement(link)
        compose.onNodeWithText("Check").performClick()
        // The expected title comes from ScamCheck.checkLink itself, so the test follows whatever
        // verdict that function gives for this link instead of a fixed string.
        waitForText(ScamCheck.checkLink(link).title)
        compose.onNodeWithText("Report this number").assertDoesNotExist()
    }

    /**
     * Fills the report form and sends it, then checks the local record in Store and the count the
     * server returns for the number.
     */
    @Test fun reportIsSavedAndUploaded() {
        Servers.start()
        val number = newNumber()
        open("report")
        // Field order on screen: index 0 takes the number and index 1 the note, and the kind is
        // chosen by tapping its option text.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(number)
        compose.onNodeWithText("robocall").performClick()
        fields[1].performTextInput("Pressed 1 for a refund")
        compose.onNodeWithText("Send report").performClick()
        waitForText("Report sent")
        // first throws if no saved report has this number, so a missing save fails here before any
        // field is compared.
        val r = Store.reports().first { it.number == number }
        assertEquals("robocall" to "Pressed 1 for a refund", r.kind to r.note)
        assertTrue(r.sent)
        // lookup returns the number's record; a null result fails on !!, and a positive report
        // count shows the upload arrived.
        assertTrue(GhostKill.lookup(number)!!.reports > 0)
    }

    /**
     * Four fresh numbers cover four outcomes: a saved contact is allowed, a block-list number is
     * rejected with a low-importance notification, an unknown caller is silenced, and a number
     * with three reports is rejected once blockListed is on.
     */
    @Test fun screeningAllowsBlocksAndSilences() {
        Servers.start()
        val contact = newNumber(); val blocked = newNumber(); val stranger = newNumber(); val scammer = newNumber()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Only this number's PhoneLookup URI gets a cursor, with one row whose display name the
        // service is expected to show as the caller.
        shadowOf(app.contentResolver).setCursor(
            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact)),
            RoboCursor().apply { setColumnNames(listOf(PhoneLookup.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("Mom"))) },
        )
        Store.block(blocked, "Blocked by you")
        repeat(3) { Store.addReport(scammer, "scam", "") }
        GhostKill.sendPending("test")
        // Both options are set before the service is created, so the first screened call already
        // sees them.
        Store.setOption("blockListed", true)
        Store.setOption("silenceUnknown", true)
        val service = Robolectric.setupService(ScreeningService::class.java)
        // The shadow records the response passed to respondToCall, which screen() reads back after
        // each call.
        val shadow = Shadow.extract<ShadowCallScreeningService>(service)
        val nm = app.getSystemService(NotificationManager::class.java)

        // Screens one incoming call and waits for its logged event.
        fun screen(number: String): String {
            // Store.events() is read newest first, so a change in the first event's id means this
            // call has been logged.
            val before = Store.events().firstOrNull()?.id
            service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build())
            val end = System.currentTimeMillis() + 10_000
            // Polls every 50 ms for up to 10 seconds. On timeout the loop just ends, and the
            // assertion on the returned string fails instead.
            while (Store.events().firstOrNull()?.id == before && System.currentTimeMillis() < end) Thread.sleep(50)
            val r = shadow.lastRespondToCallInput.get().callResponse
            val e = Store.events().first()
            // Joining the action, the shown name and both response flags into one string lets each
            // case be checked with a single assertEquals, for example "silenced <formatted number>
            // rejected=false silenced=true" for an unknown caller.
            return "${e.action} ${e.who} rejected=${r.rejectCall} silenced=${r.silenceCall}"
        }

        assertEquals("allowed Mom rejected=false silenced=false", screen(contact))
        assertEquals("blocked ${Store.pretty(blocked)} rejected=true silenced=false", screen(blocked))
        val note = shadowOf(nm).getNotification(4040)
        assertEquals("Blocked a call from ${Store.pretty(blocked)}", note.extras.getString(Notification.EXTRA_TITLE))
        // The importance is read from the channel the notification was posted to, because on
        // current Android versions importance is set per channel and not per notification.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(note.channelId).importance)
        assertEquals("silenced ${Store.pretty(stranger)} rejected=false silenced=true", screen(stranger))
        assertEquals("blocked ${Store.pretty(scammer)} rejected=true silenced=false", screen(scammer))
        // Turns silenceUnknown back off after the last call. blockListed stays as set.
        Store.setOption("silenceUnknown", false)
    }
}
