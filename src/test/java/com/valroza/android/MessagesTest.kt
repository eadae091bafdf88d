/*
 * Runs the messaging screens as the default SMS app, with messages added through Inbox.receive and
 * read back through Sms and Store. Before each test, setUp sets the default SMS package, registers
 * MessageStore and clears the scam folder, so every test starts with no stopped texts. A send is
 * completed by firing the sent PendingIntent captured by Robolectric's SmsManager shadow, which is
 * the report the screen waits for.
 */
package com.valroza.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.Inbox
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import com.valroza.android.stubs.MessageStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Conversations, chat, send, the smsto draft and the Scam folder, as the default SMS app. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        MessageStore.register()
        Store.clearScamTexts()
    }

    /**
     * Waits up to 30 seconds for a node with [text]. The whole text must match unless substring is
     * set.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * single needs exactly one conversation whose only address is [number].
     */
    private fun unread(number: String) = Sms.conversations(app).single { it.addresses == listOf(number) }.unread

    @Test fun listsOpensAndSendsInConversations() {
        val now = System.currentTimeMillis()
        Inbox.receive(app, "5551110000", "Lunch at noon?", now, -1)
        Inbox.receive(app, "5552220000", "Running late", now, -1)
        val list = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", "texts"))
        waitForText("Lunch at noon?")
        rule.onNodeWithText("Running late").assertExists()

        // Opening a thread shows its messages and marks it read.
        rule.onNodeWithText("Lunch at noon?").performClick()
        waitForText("Send")
        waitForText("Lunch at noon?")
        // Polls until the opened thread is no longer unread, then checks that the other thread
        // still is.
        rule.waitUntil(30_000) { !unread("5551110000") }
        assertEquals(true, unread("5552220000"))
        list.close()

        // An smsto: link with a body opens that number's chat with the draft, ready to send.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5552220000"))
            .setClass(app, MainActivity::class.java).putExtra("sms_body", "On my way"))
        waitForText("On my way")
        waitForText("Running late")
        waitForText("(555) 222-0000")  // the header: its address is loaded, Send can go
        rule.onNodeWithText("Send").performClick()
        waitForText("Sending…")
        // The radio reports the text sent.
        val radio = shadowOf(Sms.manager(app, -1))
        // Polls the shadow until a send has been recorded.
        rule.waitUntil(30_000) { radio.lastSentTextMessageParams != null }
        assertEquals("On my way", radio.lastSentTextMessageParams.text)
        // Firing sentIntent with RESULT_OK moves the screen from Sending to the sent line waited
        // for below.
        radio.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        waitForText("Sent ", substring = true)
    }

    /**
     * A text with scam wording must land in the Scam folder and not the inbox, and
     * scamTexts().single() fails unless exactly one was stopped.
     */
    @Test fun scamFolderOpensTextAndMovesItToInbox() {
        Inbox.receive(app, "5559870000", "Urgent: pay the fee with gift cards", System.currentTimeMillis(), -1)
        val stopped = Store.scamTexts().single()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", "scam"))
        waitForText("1 scam text stopped this week", substring = true)
        rule.onNodeWithText(stopped.body).performClick()

        // The first stored reason is shown as a bullet line in the opened text.
        waitForText("• " + stopped.reasons.first())
        rule.onNodeWithText("Move to inbox").performScrollTo().performClick()
        rule.waitUntil(30_000) { Store.scamTexts().isEmpty() }
        // After the move, exactly one conversation with this number remains, and its snippet is
        // the original body.
        assertEquals(listOf("Urgent: pay the fee with gift cards"),
            Sms.conversations(app).filter { it.addresses == listOf("5559870000") }.map { it.snippet })
    }
}
