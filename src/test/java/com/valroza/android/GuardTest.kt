/*
 * Checks the phone scan and its scheduled worker against apps registered through Robolectric's
 * package manager shadow. install() records each package with a label and the store it came from,
 * which decides whether a store install passes. Tests either open the scan screen by its tab or
 * call PhoneScan.run directly, then read the findings, the kept set and the saved last report. The
 * scheduling test relies on the app start having already queued unique work named "guard".
 */
package com.valroza.android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.valroza.android.core.GuardWorker
import com.valroza.android.core.PhoneScan
import com.valroza.android.stubs.Servers
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Sets the same [installer] as both the installing and the initiating package.
     */
    private fun install(pkg: String, label: String, installer: String) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // nonLocalizedLabel is the name the scan screen shows for the app and the text the
            // assertions look for.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.setInstallSourceInfo(pkg, installer, installer)
    }

    // The scan screen (opened as a notification would) lists findings, keeps an app, saves the result.
    @Test fun phoneScanShowsFindingsAndKeepsAnApp() {
        Servers.start()
        // An install from outside the store, plus an enabled accessibility service on the same
        // package, is what this test expects to be flagged. The store install below is expected to
        // be absent from the list.
        install("com.torch.helper", "Torch Helper", "com.android.chrome")
        install("com.notes.pro", "Notes Pro", "com.android.vending")
        // The secure setting names enabled accessibility services as package/class, here pointing
        // at the first installed app.
        Settings.Secure.putString(ctx.contentResolver, "enabled_accessibility_services", "com.torch.helper/.Reader")

        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", "scan"))
        // Waits up to 20 seconds for the scan to finish and its results header to appear.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Scan results").fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(PhoneScan.lastReport(ctx))   // what Home shows
        compose.onNodeWithText("Torch Helper").assertExists()
        compose.onNodeWithText("Can read your screen and tap for you").assertExists()
        compose.onNodeWithText("Notes Pro").assertDoesNotExist()
        compose.onNodeWithText("No screen lock").assertExists()
        // The bad-app list was fetched from the stand-in.
        compose.onNodeWithText("Couldn't download", substring = true).assertDoesNotExist()

        // Scrolls the button into view before clicking it. Keeping removes the app from the list
        // and records it as "app:" followed by the package name.
        compose.onNodeWithText("It's mine, keep it").performScrollTo().performClick()
        compose.onNodeWithText("Torch Helper").assertDoesNotExist()
        assertEquals(setOf("app:com.torch.helper"), PhoneScan.kept(ctx))
    }

    // A store install normally passes, but the bad-app list outranks it.
    @Test fun badListAppFromStoreIsFlagged() {
        Servers.start()
        install("com.cleaner.boostmaster", "Boost Master", "com.android.vending")
        // The four progress-callback arguments are ignored. single fails if the package has no
        // finding or more than one.
        val f = PhoneScan.run(ctx) { _, _, _, _ -> }.findings.single { it.pkg == "com.cleaner.boostmaster" }
        // Both the level and the reason must come from the list match, even though the app came
        // from the store.
        assertEquals(2, f.level)
        assertEquals("On the NORVA bad-app list", f.what)
    }

    // The app start schedules GuardWorker; without Premium its run does nothing.
    @Test fun guardIsScheduledAndStaysBehindPremium() {
        // getWorkInfosForUniqueWork("guard") must return exactly one entry, because single() fails
        // on none or several. Its tags include the worker's class name, which WorkManager adds.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("guard").get()
        assertTrue(GuardWorker::class.java.name in work.single().tags)

        // doWork runs directly on a single-thread executor instead of through WorkManager, so its
        // effect can be checked on the next line.
        val worker = TestWorkerBuilder<GuardWorker>(ctx, Executors.newSingleThreadExecutor()).build()
        worker.doWork()
        // A null last report shows the worker returned without running a scan.
        assertNull(PhoneScan.lastReport(ctx))   // no weekly scan for free users
    }
}
