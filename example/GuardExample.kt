// The start: GuardService run in Robolectric on a phone described in a file (see README). This plays Android's part,
// the phone's installed apps and the window events; the host app's settings come from the stand-in in stubs/.
//   mvn test -Dtest=GuardExample -Dinput=example/phone.txt
package cz.velverio.guard

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import cz.velverio.tg.app.GuardProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GuardExample {
    @Test
    fun run() {
        val phone = Phone()
        File(System.getProperty("input", "example/phone.txt")).forEachLine { line -> phone.run(line).forEach(::println) }
    }
}

/** The phone around GuardService: the host app's provider (unless [provider] is false), its apps and its windows. */
class Phone(provider: Boolean = true) {

    private val app = RuntimeEnvironment.getApplication()
    private val keyboards = ArrayList<InputMethodInfo>()
    val service: GuardService = Robolectric.buildService(GuardService::class.java).create().get()

    init {
        if (provider)
            Robolectric.setupContentProvider(GuardProvider::class.java, "cz.velverio.tg.app.GuardProvider")
        // Android calls this once it has bound the service.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    /** Runs the lines of the input format, in order; returns what they print. */
    fun run(vararg lines: String): List<String> = lines.flatMap { line ->
        val w = line.trim().split(Regex("\\s+"))
        when (w[0]) {
            "setting" -> app.contentResolver.insert(Uri.parse("content://cz.velverio.tg.app.GuardProvider"),
                ContentValues().apply { put("key", w[1]); put("val", w.getOrElse(2) { "" }) })
            "app" -> install(ComponentName(w[1], w[2]), IntentFilter(w[3]).apply {
                for (extra in w.drop(4)) when {
                    extra.endsWith(":") -> addDataScheme(extra.dropLast(1))
                    "/" in extra -> addDataType(extra)
                    else -> addCategory(extra)
                }
            })
            "sms" -> ShadowTelephony.ShadowSms.setDefaultSmsPackage(w[1])
            "keyboard" -> {
                keyboards.add(InputMethodInfo(w[1], w[2], w[2], null))
                shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .setEnabledInputMethodInfoList(keyboards)
            }
            "window" -> return@flatMap window(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                .apply { packageName = w[1]; className = w[2] })
        }
        listOf()
    }

    private fun install(component: ComponentName, filter: IntentFilter) {
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, filter)
    }

    /** Hands the service [event] as Android does; returns what it did, read off Robolectric, and what it logged. */
    fun window(event: AccessibilityEvent): List<String> {
        val shadowApp = shadowOf(app)
        ShadowLog.clear()
        service.onAccessibilityEvent(event)
        val blocked = shadowApp.broadcastIntents.any { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS }
        val launched = shadowApp.nextStartedActivity?.component?.flattenToString() ?: "nothing"
        shadowApp.clearBroadcastIntents()
        shadowApp.clearNextStartedActivities()
        return listOf("${event.packageName}/${event.className}: " + if (blocked) "blocked, launched $launched" else "allowed") +
            ShadowLog.getLogsForTag("guard").filter { it.type >= Log.INFO }
                .map { "  ${if (it.type >= Log.ERROR) "E" else "I"}/guard: ${it.msg}" }
    }
}
