/*
 * Starts the app in Robolectric with native graphics, then prints the visible texts and writes a
 * PNG of the window for manual inspection. System properties choose the start: tab sets the extra,
 * uri turns the intent into SENDTO with that data, body adds the sms_body extra, and defaultSms
 * makes the app the default SMS package before launch. The semantics tree is read only after the
 * wait and idle, so the printed texts and the screenshot show the same state.
 */
package com.valroza.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.stubs.MessageStore
import com.valroza.android.stubs.Servers
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTelephony

/**
 * The start: launches the app the way Android would (SaidahApp, then MainActivity with an
 * optional intent), prints the texts on the screen and writes a screenshot. Not part of the suite:
 *   mvn -q test -Dtest=Launcher [-Dtab=settings | -Duri=smsto:+15551234567 -Dbody=Hi] [-DdefaultSms=true]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        MessageStore.register()
        Servers.start()
        val app = ApplicationProvider.getApplicationContext<SaidahApp>()
        // Only the exact string "true" turns this on, and it is set before the activity launches.
        if (System.getProperty("defaultSms") == "true") ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("tab")?.let { intent.putExtra("tab", it) }
        // tab and uri can both be given, because they set different parts of the same intent.
        System.getProperty("uri")?.let { intent.setAction(Intent.ACTION_SENDTO).setData(Uri.parse(it)) }
        System.getProperty("body")?.let { intent.putExtra("sms_body", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Lets the first network reads (onResume) and a thread lookup land before reading.
        Thread.sleep(1500)
        rule.waitForIdle()
        // The unmerged tree keeps each text node separate, so nested labels print one per line.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("| $it") }
        scenario.onActivity { a ->
            val v = a.window.decorView
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets the
            // draw produce real pixels.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // Written to target/screen.png unless the screenshot property names another path.
            val out = File(System.getProperty("screenshot", "target/screen.png"))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }

    /**
     * Depth-first: a node's own texts, then its editable text in brackets, then its children's
     * texts. For example, a field holding Hi prints as [Hi].
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            n.children.flatMap { texts(it) }
}
