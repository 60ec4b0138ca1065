/*
 * Tests GuardService by feeding lines of the example's input format to a Phone and checking what
 * each window came to: "allowed", or blocked with the host's Home activity launched. The outcomes
 * helper drops the indented log lines and keeps only the text after the first ": ". The shared
 * setup strings install the host app's launcher activity, switch the guard on and name the host
 * package. Tests that check logs or odd events call Phone.run or Phone.window directly instead.
 */
package cz.velverio.guard

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {

    private val host = "app cz.velverio.tg.app cz.velverio.tg.app.Home android.intent.action.MAIN android.intent.category.LAUNCHER"
    private val on = arrayOf(host, "setting isActive true", "setting appPackageName cz.velverio.tg.app")
    /**
     * This is the outcome text once the host's Home activity, installed by host, has been launched
     * after a block.
     */
    private val blocked = "blocked, launched cz.velverio.tg.app/cz.velverio.tg.app.Home"

    /** Runs lines of the example's input on a phone; returns what each window came to. A new phone keeps the apps that
     * an earlier one of the same test installed (Robolectric resets them between tests only). */
    private fun outcomes(vararg lines: String, phone: Phone = Phone()) =
        phone.run(*lines).filterNot { it.startsWith(" ") }.map { it.substringAfter(": ") }

    /**
     * These are hand-built events; a null package or class lets the tests reach cases the
     * example's window line can't express.
     */
    private fun event(type: Int, pkg: String?, cls: String?) =
        AccessibilityEvent.obtain(type).apply { packageName = pkg; className = cls }

    // job 1
    @Test
    fun startsAsAccessibilityService() {
        // This checks the manifest declaration, found by querying for the AccessibilityService
        // action.
        val services = RuntimeEnvironment.getApplication().packageManager
            .queryIntentServices(Intent("android.accessibilityservice.AccessibilityService"), 0)
        val declared = services.map { it.serviceInfo }.single { it.name == GuardService::class.java.name }
        assertEquals("cz.velverio.guard", declared.packageName)
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", declared.permission)

        // This reads the info that the service set up when Phone's init called onServiceConnected.
        val info: AccessibilityServiceInfo = ReflectionHelpers.getField(Phone().service, "mInfo")
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes)
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType)
        // The assertion uses equals, not a bit test, so any other flag would fail it.
        assertEquals(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS, info.flags)
    }

    // job 2: read again on every event, the last row of a key counting
    @Test
    fun readsHostSettingsOnEveryEvent() {
        // The provider returns every row in insertion order, so the later isActive false row
        // overrides the first; the first window is blocked and the second, read afresh, is
        // allowed.
        assertEquals(listOf(blocked, "allowed"),
            outcomes(*on, "window com.waze com.waze.Main", "setting isActive false", "window com.waze com.waze.Main"))
    }

    @Test
    fun noProviderGivesNoSettings() {
        // With no provider registered, no setting can be read, so even an unlisted app such as
        // Waze passes.
        assertEquals(listOf("allowed"), outcomes(host, "window com.waze com.waze.Main", phone = Phone(provider = false)))
    }

    // job 3
    @Test
    fun staysOutOfTheWayWhileOff() {
        // Before isActive is set, the window passes; the test expects the uppercase value TRUE to
        // count as on.
        assertEquals(listOf("allowed", blocked), outcomes(host, "setting appPackageName cz.velverio.tg.app",
            "window com.waze com.waze.Main", "setting isActive TRUE", "window com.waze com.waze.Main"))
    }

    @Test
    fun ignoresOtherEventsAndNamelessWindows() {
        // The output of run is discarded here; it is called only to install the host and store the
        // settings.
        val phone = Phone().apply { run(*on) }
        for (event in listOf(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.waze", "com.waze.Main"),
                event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null, "com.waze.Main"),
                event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.waze", null)))
            // Element 0 is the outcome line; any log lines follow it.
            assertEquals("allowed", phone.window(event)[0].substringAfter(": "))
    }

    // job 4
    @Test
    fun neverClosesTheHostApp() {
        assertEquals(listOf("allowed"), outcomes(*on, "window cz.velverio.tg.app cz.velverio.tg.app.Settings"))
    }

    @Test
    fun fallbackHostPackagesOnlyWhileAppPackageNameIsUnset() {
        // These three packages pass only while appPackageName is unset, even without isActive's
        // host installed; once the name is set, each is blocked.
        val windows = arrayOf("window cz.velverio.kiosk cz.velverio.kiosk.Main", "window io.flaredroid.app io.flaredroid.app.Main",
            "window com.airacom.airguard com.airacom.airguard.Main")
        assertEquals(listOf("allowed", "allowed", "allowed"), outcomes("setting isActive true", *windows))
        assertEquals(listOf(blocked, blocked, blocked), outcomes(*on, *windows))
    }

    // job 5
    @Test
    fun passesDashboardAppsWhoseButtonIsOn() {
        assertEquals(listOf("allowed", blocked), outcomes(*on, "setting isGMailButtonOnDashboard true",
            "window com.google.android.gm com.google.android.gm.Main", "window com.waze com.waze.Main"))
    }

    @Test
    fun driveEditorsPassOnlyThroughTheDriveButton() {
        val editors = arrayOf("window com.google.android.apps.docs.editors.docs Docs", "window com.google.android.apps.docs.editors.sheets Sheets")
        // The Gmail button does not cover the Drive editors, so both are blocked.
        assertEquals(listOf(blocked, blocked), outcomes(*on, "setting isGMailButtonOnDashboard true", *editors))
        assertEquals(listOf("allowed", "allowed"), outcomes(*on, "setting isGDriveButtonOnDashboard true", *editors))
    }

    // job 6
    @Test
    fun passesDialersWhileCallsAreAllowed() {
        assertEquals(listOf("allowed"), outcomes(*on, "app com.example.phone com.example.phone.Dial android.intent.action.DIAL",
            "setting isPhoneCallWhiteList true", "window com.example.phone com.example.phone.Dial"))
    }

    @Test
    fun callAppsPassByTheirIntentOrTheListOnlyWhileEitherFlagIsOn() {
        // The filters install a DIAL activity and a VIEW activity with the content scheme;
        // com.android.dialer is never installed and is matched by package alone.
        val windows = arrayOf("app com.example.phone com.example.phone.Dial android.intent.action.DIAL",
            "app com.example.people com.example.people.List android.intent.action.VIEW content:",
            "window com.example.phone com.example.phone.Dial", "window com.example.people com.example.people.List",
            "window com.android.dialer com.android.dialer.Main")
        // Without a call flag, all three windows are blocked; isLoneWorkerActionCall alone passes
        // them all.
        assertEquals(listOf(blocked, blocked, blocked), outcomes(*on, *windows))
        assertEquals(listOf("allowed", "allowed", "allowed"), outcomes(*on, "setting isLoneWorkerActionCall true", *windows))
    }

    // job 7
    @Test
    fun passesTheDefaultSmsApp() {
        assertEquals(listOf("allowed", blocked), outcomes(*on, "setting isSmsButtonOnDashboard true",
            "app com.example.sms com.example.sms.Main android.intent.action.MAIN android.intent.category.LAUNCHER",
            "sms com.example.sms", "window com.example.sms com.example.sms.Conversation", "window com.waze com.waze.Main"))
    }

    @Test
    fun smsFallsBackToTheMessengerThenToTheSmsHandler() {
        // The steps trace as follows: Waze is blocked; the mms-sms handler passes while no default
        // SMS app is set; after the messenger is installed, com.google.android.contacts passes but
        // com.android.contacts and Waze are blocked.
        assertEquals(listOf(blocked, "allowed", "allowed", blocked, blocked), outcomes(*on, "setting isSmsButtonOnDashboard true",
            "app com.example.texts com.example.texts.Main android.intent.action.MAIN android.intent.category.DEFAULT vnd.android-dir/mms-sms",
            "window com.waze com.waze.Main", "window com.example.texts com.example.texts.Main",
            "app uk.co.thepartner.messenger uk.co.thepartner.messenger.Main android.intent.action.MAIN android.intent.category.LAUNCHER",
            "window com.google.android.contacts Contacts", "window com.android.contacts Contacts", "window com.waze com.waze.Main"))
    }

    // job 8
    @Test
    fun passesSystemWindows() {
        // The camera passes by its IMAGE_CAPTURE filter, the keyboard by its package even though
        // the window class differs from its service class, and any app's AlertDialog by its class.
        assertEquals(listOf("allowed", "allowed", "allowed"), outcomes(*on,
            "app com.example.camera com.example.camera.Shoot android.media.action.IMAGE_CAPTURE", "keyboard com.example.keys com.example.keys.Ime",
            "window com.example.camera com.example.camera.Shoot", "window com.example.keys com.example.keys.Candidates",
            "window com.example.app android.app.AlertDialog"))
    }

    @Test
    fun passesOnlyTheExactSettingsScreenForThisApp() {
        // Only the activity that handles the package-scheme MANAGE_UNKNOWN_APP_SOURCES intent
        // passes; another screen of the same settings package is blocked.
        assertEquals(listOf("allowed", blocked), outcomes(*on,
            "app com.android.settings com.android.settings.Sources android.settings.MANAGE_UNKNOWN_APP_SOURCES package:",
            "window com.android.settings com.android.settings.Sources", "window com.android.settings com.android.settings.Wifi"))
    }

    @Test
    fun passesSmiAndPdfViewersOnlyByTheirSetting() {
        val windows = arrayOf("app com.example.pdf com.example.pdf.View android.intent.action.VIEW application/pdf",
            "window net.smiglobal.smimobile net.smiglobal.smimobile.Main", "window com.example.pdf com.example.pdf.View")
        // A setting line with no value stores an empty string, since Phone.run substitutes one.
        assertEquals(listOf(blocked, blocked), outcomes(*on, "setting getSaiFilePath", *windows))
        assertEquals(listOf("allowed", "allowed"), outcomes(*on, "setting isIdc true", "setting getSaiFilePath /sdcard/a.pdf", *windows))
    }

    // job 9
    @Test
    fun blocksAnyOtherWindowAndBringsTheHostAppBack() {
        // This compares the full output, including the info log line; ComponentInfo{...} is how
        // ComponentName prints itself.
        assertEquals(listOf("com.android.systemui/com.android.systemui.Shade: $blocked",
            "  I/guard: ComponentInfo{com.android.systemui/com.android.systemui.Shade} not allowed"),
            Phone().run(*on, "window com.android.systemui com.android.systemui.Shade"))
    }

    @Test
    fun blockLaunchesNothingWithoutTheHostApp() {
        // The close-dialogs broadcast is still sent, so the outcome reads "blocked", but with no
        // host installed nothing is launched and an error is logged.
        assertEquals(listOf("x/y: blocked, launched nothing", "  I/guard: ComponentInfo{x/y} not allowed",
            "  E/guard: can't locate Touchguard (cz.velverio.tg.app)"),
            Phone().run("setting isActive true", "setting appPackageName cz.velverio.tg.app", "window x y"))
        // Here the host is installed, but with appPackageName unset there is no package to launch.
        assertEquals(listOf("x/y: blocked, launched nothing", "  I/guard: ComponentInfo{x/y} not allowed",
            "  E/guard: Touchguard package name not provided"), Phone().run(host, "setting isActive true", "window x y"))
    }

    // job 10
    @Test
    fun thePartnerFlavorPassesItsApps() {
        // The expected result depends on the build flavor; only "thepartner" lets this package
        // through.
        assertEquals(listOf(if (BuildConfig.FLAVOR == "thepartner") "allowed" else blocked),
            outcomes(*on, "window com.mm.android.direct.gdmssphone com.mm.android.direct.gdmssphone.Main"))
    }
}
