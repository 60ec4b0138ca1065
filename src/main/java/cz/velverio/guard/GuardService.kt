/*
 * Watches window-state changes through the accessibility framework and sends the user back to a
 * configured app whenever a window opens that no allow rule covers. On each event, Settings reads
 * key/value pairs from a content provider. onAccessibilityEvent then walks an ordered chain of
 * checks: fixed package and class names, dashboard buttons switched on by preference keys, intent
 * resolution through the package manager, and settings screens that depend on SDK level. Any check
 * that matches returns early. Only when none match does it broadcast ACTION_CLOSE_SYSTEM_DIALOGS
 * and start the launch intent of the package stored under "appPackageName".
 */
package cz.velverio.guard

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager

class GuardService : AccessibilityService() {

    companion object {
        private const val LOG_TAG = "guard"
    }

    /**
     * Pairs each dashboard app's package name with the preference key that turns its button on.
     * The enum order is the order the loop in onAccessibilityEvent tries them.
     */
    enum class DashboardApp(
        val packageName: String,
        val buttonKey: String
    ) {
        ANCHOR("uk.co.anchorgroupservices.android.forms", "isAnchorButtonOnDashboard"),
        APPENATE("appenate.appenate", "isAppenateButtonOnDashboard"),
        CHROME("com.android.chrome", "isChromeButtonOnDashboard"),
        DISC_APP("com.yourcompany.disc", "isDiscAppButtonOnDashboard"),
        DROPBOX("com.dropbox.android", "isDropboxButtonOnDashboard"),
        ELEKTRONICKAVRATNICE("com.example.elektronickvrtnice", "isElektronickaVratniceButtonOnDashboard"),
        FSIGO("com.fsigo", "isFsigoButtonOnDashboard"),
        GCALENDAR("com.google.android.calendar", "isGCalendarButtonOnDashboard"),
        GDMSS("com.mm.android.direct.gdmssphone", "isGdmssButtonOnDashboard"),
        GDRIVE("com.google.android.apps.docs", "isGDriveButtonOnDashboard"),
        GMAIL("com.google.android.gm", "isGMailButtonOnDashboard"),
        GMAPS("com.google.android.apps.maps", "isGMapsButtonOnDashboard"),
        GOFORMZ("com.goformz", "isGoFormzButtonOnDashboard"),
        GPHOTOS("com.google.android.apps.photos", "isGPhotosButtonOnDashboard"),
        IDENTICOM("com.inisiri.identicommobile", "isIdenticomButtonOnDashboard"),
        INTEGRALMOBILE("com.iac20.android", "isIntegralMobileButtonOnDashboard"),
        LODGIC("com.zincdigital.lodgic", "isLodgicButtonOnDashboard"),
        MAGIC("com.devicemagic.androidx.forms", "isMagicButtonOnDashboard"),
        MS_PLANNER("com.microsoft.planner", "isMsPlannerButtonOnDashboard"),
        POWERBANK("com.cei.powerbank", "isPowerbankButtonOnDashboard"),
        PTT("com.MobileTornado.Main", "isPttButtonOnDashboard"),
        RISKWISE("com.riskwise.app", "isRiskwiseButtonOnDashboard"),
        SENTINELQR("rpl.networkrail.qrclient", "isSentinelQrButtonOnDashboard"),
        SINCHRO3("com.example.sinchro3", "isSinchro3ButtonOnDashboard"),
        SKYPE("com.skype.raider", "isSkypeButtonOnDashboard"),
        SMARTPARK("com.g24.SmartPark", "isSmartParkButtonOnDashboard"),
        TELME("com.gallinet.peoplehours.telme", "isTelmeButtonOnDashboard"),
        TICKITMOBILE("uk.co.iview", "isTickitMobilButtonOnDashboard"),
        TIMEGATEEMPLOYEE("com.innovise.timegate.employee", "isTimegateEmployeeButtonOnDashboard"),
        UBER("com.ubercab.driver", "isUberButtonOnDashboard"),
        VEHICLESMART("com.jvelimited.vehiclesmart", "isVehiclesmartButtonOnDashboard"),
        WAZE("com.waze", "isWazeButtonOnDashboard"),
        WHATSAPP ("com.whatsapp", "isWhatsappButtonOnDashboard"),
        WHIPAROUND("nz.co.whiparound.app", "isWhipAroundButtonOnDashboard"),
        ZACHRANKA("com.medicalit.zachranka", "isZachrankaButtonOnDashboard");

        /**
         * A window passes only when its package matches and this app's button key holds "true"; a
         * missing key counts as false. Packages in extraWhitelistedPackages are gated by this same
         * button key.
         */
        fun matches(componentName: ComponentName, map: Map<String, String?>, extraWhitelistedPackages: Set<String> = setOf()): Boolean {
            if (packageName == componentName.packageName || componentName.packageName in extraWhitelistedPackages) {
                // String.toBoolean() is true only for "true" in any letter case, so a stored "1"
                // or "yes" counts as off, the same as a missing key.
                return map[buttonKey]?.toBoolean() ?: false
            }
            return false
        }
    }

    /**
     * Copies every row the provider returns into prefs at construction time. If the query returns
     * null, prefs stays empty, so "isActive" reads as false and the event is ignored.
     */
    class Settings(context: Context) {

        companion object {
            private const val FIELD_KEY = "key"
            private const val FIELD_VALUE = "val"
        }

        /**
         * Values can be null when a row's value column is null. If the same key appears twice, the
         * later row overwrites the earlier one.
         */
        val prefs = HashMap<String, String?>()

        init {
            context.contentResolver.query(Uri.parse("content://cz.velverio.tg.app.GuardProvider"), null, null, null, null)?.let { cursor ->
                if (cursor.moveToFirst())
                    do {
                        val key = cursor.getString(cursor.getColumnIndex(FIELD_KEY))
                        val value = cursor.getString(cursor.getColumnIndex(FIELD_VALUE))
                        prefs[key] = value
                        Log.d(LOG_TAG, "- $key ($value)")
                    } while (cursor.moveToNext())
                cursor.close()
            }
        }

        /**
         * This key gates several separate rules in onAccessibilityEvent: the contacts packages,
         * the messenger package and the default SMS app.
         */
        fun isSmsButtonEnabled(): Boolean {
            return prefs["isSmsButtonOnDashboard"]?.toBoolean() ?: false
        }
    }

    /**
     * Either key set to "true" allows calls. Elvis binds tighter than ||, so each missing key
     * becomes false on its own before the two are combined.
     */
    fun isCallAllowed(settings: Settings): Boolean {
        return settings.prefs.run {
            get("isPhoneCallWhiteList")?.toBoolean() ?: false ||
            get("isLoneWorkerActionCall")?.toBoolean() ?: false
        }
    }

    /**
     * Resolves the intent and passes when any resolved activity belongs to the window's package,
     * whatever the window's class. For example, if ACTION_DIAL resolves to
     * com.google.android.dialer, every window from that package passes.
     */
    fun hasMatchingActivity(intent: Intent, componentName: ComponentName): Boolean {
        val packageManager = applicationContext.packageManager
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        return if (resolveInfos.isNotEmpty())
            (resolveInfos.find {
                componentName.packageName == it.activityInfo.packageName
            } != null)
        else false
    }

    /**
     * Requires both package and activity class to match a resolved activity, so other activities
     * of the same package do not pass through this check.
     */
    fun hasExactActivity(intent: Intent, componentName: ComponentName): Boolean {
        val packageManager = applicationContext.packageManager
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        return if (resolveInfos.isNotEmpty())
            (resolveInfos.find {
                componentName.packageName == it.activityInfo.packageName && componentName.className == it.activityInfo.name
            } != null)
        else false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        Log.d(LOG_TAG, "-- onAccessibilityEvent($event) --")
        event?.let {
            // A fresh Settings per event means preference changes take effect on the next window,
            // at the cost of one provider query per event.
            val settings = Settings(baseContext)
            val appFilter: Boolean = settings.prefs["isActive"]?.toBoolean() ?: false

            // With "isActive" missing or not "true", nothing is filtered and every window stays
            // open.
            if (!appFilter) {
                return
            }
            // Events without a package or class name cannot form a ComponentName, so they are
            // dropped and the window is left open.
            val windowPackage = (event.packageName ?: run {
                Log.e(LOG_TAG, "null package name")
                return
            }).toString()
            val windowClass = (event.className ?: run {
                Log.e(LOG_TAG, "null class name")
                return
            }).toString()

            // onServiceConnected already limits delivery to this event type. The check still
            // rejects any other type that arrives.
            if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                return
            }

            val componentName = ComponentName(windowPackage, windowClass)

            // When "appPackageName" is unset, the fixed packages here are exempt. Once it is set,
            // only that one package is exempt by this check. For example, with "appPackageName" =
            // "a.b", a window from cz.velverio.x falls through to the rules below.
            if ((settings.prefs["appPackageName"] == null &&
                (componentName.packageName.startsWith("cz.velverio.") ||
                componentName.packageName == "io.flaredroid.app" ||
                componentName.packageName == "com.airacom.airguard")) ||
                componentName.packageName == settings.prefs["appPackageName"]) {
                return
            }

            // every matching rule below allows the window, so it returns early
            if (isCallAllowed(settings)) {
                // The contacts-list intent is tried only when no dialer activity belongs to the
                // window's package.
                val intent = Intent(Intent.ACTION_DIAL)
                if (hasMatchingActivity(intent, componentName)) {
                    return
                }
                else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/"))
                    if (hasMatchingActivity(intent, componentName))
                        return
                }
            }
            // Any app that handles image capture passes, whatever the preference values.
            if (hasMatchingActivity(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), componentName))
                return

            // Only builds of the "thepartner" flavor pass these two packages here.
            if (BuildConfig.FLAVOR == "thepartner") {
                if (componentName.packageName == "com.mm.android.direct.gdmssphone" || componentName.packageName == "cz.velverio.thepartner.thermo")
                    return
            }
            if ("com.teamviewer.quicksupport.market" == componentName.packageName)
                return

            if (componentName.packageName.startsWith("com.teamviewer.host."))
                return
            if (componentName.packageName.startsWith("com.teamviewer.quicksupport.addon."))
                return

            // Windows from any enabled input method pass, so the on-screen keyboard is not closed
            // while the user types in an allowed app.
            val inputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val inputMethods = inputMethodManager.enabledInputMethodList
            if (inputMethods.isNotEmpty() && inputMethods.find { it.component.packageName == componentName.packageName } != null)
                return

            // Whitelist Play store Payment "Buy" screen
            if ("com.google.android.finsky.billing.lightpurchase.LightPurchaseFlowActivity" == componentName.className)
                return

            if ("com.google.android.finsky.activities.AppsPermissionsActivity" == componentName.className)
                return

            if (DashboardApp.GMAIL.matches(componentName, settings.prefs))
                return

            // The two editor packages pass only through the Drive button key, so they stay blocked
            // while that button is off.
            if (DashboardApp.GDRIVE.matches(componentName, settings.prefs,
                setOf(
                        "com.google.android.apps.docs.editors.docs",
                        "com.google.android.apps.docs.editors.sheets"
            )))
                return

            // On SDK 19 and below the SMS button allows com.android.contacts; above 19 it allows
            // com.google.android.contacts instead.
            if (settings.isSmsButtonEnabled() && Build.VERSION.SDK_INT <= 19 && componentName.packageName == "com.android.contacts")
                return
            if (settings.isSmsButtonEnabled() && Build.VERSION.SDK_INT > 19 && componentName.packageName == "com.google.android.contacts")
                return

            if (DashboardApp.GCALENDAR.matches(componentName, settings.prefs))
                return

            if (DashboardApp.GMAPS.matches(componentName, settings.prefs))
                return

            if (settings.isSmsButtonEnabled()) {
                if ("uk.co.thepartner.messenger" == componentName.packageName)
                    return

                // From KitKat on, the platform API gives the default SMS package. Before that, the
                // secure setting is read, which may be null.
                val defaultSms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    android.provider.Telephony.Sms.getDefaultSmsPackage(this)
                } else android.provider.Settings.Secure.getString(
                    contentResolver,
                    "sms_default_application"
                )
                // if there is no default SMS app
                // Fallback order is the default SMS app's launch intent, then the messenger
                // package's launch intent, then a generic MAIN intent. The last one carries no
                // package.
                val smsIntent: Intent =
                    (defaultSms?.let { packageManager.getLaunchIntentForPackage(it) }
                        ?: packageManager.getLaunchIntentForPackage("uk.co.thepartner.messenger")
                        ?: Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            type = "vnd.android-dir/mms-sms"
                        })
                // Logs null for the generic fallback intent, since that intent names no package.
                Log.d(LOG_TAG, "sms package is ${smsIntent.`package`}")
                // The generic fallback carries no package, so it passes the apps that handle it.
                if (smsIntent.`package` == componentName.packageName
                    || (smsIntent.`package` == null && hasMatchingActivity(smsIntent, componentName))) {
                    return
                }
            }

            // Any dashboard app whose button key is "true" passes here, including those already
            // checked one by one above.
            for (app in DashboardApp.values()) {
                if (app.matches(componentName, settings.prefs)) {
                    return
                }
            }

            // this is ongoing "call" in progress
            if (componentName.packageName == "com.android.incallui")
                return

            if (componentName.className == "com.android.server.am.AppNotRespondingDialog")
                return

            // Google PDF viewer, picture viewer etc.
            if (componentName.packageName == "com.google.android.apps.photos" ||
                componentName.packageName == "com.google.android.apps.pdfviewer" ||
                componentName.packageName == "com.microsoft.office.officehubrow")
                return

            if (DashboardApp.MAGIC.matches(componentName, settings.prefs))
                return
            if (DashboardApp.PTT.matches(componentName, settings.prefs))
                return
            if (DashboardApp.FSIGO.matches(componentName, settings.prefs))
                return

            // The phone package passes without isCallAllowed, unlike the dialer and contacts
            // packages listed below.
            if (componentName.packageName == "com.android.phone") {
                return
            }

            // These dialer, contacts and messaging packages pass only when isCallAllowed is true;
            // otherwise the chain continues.
            if (componentName.packageName == "com.android.contacts.activities" ||
                componentName.packageName == "com.android.contacts" ||
                componentName.packageName == "com.google.android.contacts" ||
                componentName.packageName == "com.google.android.dialer" ||
                componentName.packageName == "com.android.dialer" ||
                componentName.packageName == "com.android.phoneapp" ||
                componentName.packageName == "com.android.server.telecom" ||
                componentName.packageName == "com.hb.dialer.free" ||
                componentName.packageName == "com.vodafone.messaging" ||
                componentName.packageName == "com.samsung.android.contacts" ||
                componentName.packageName == "com.samsung.android.incallui" ||
                componentName.packageName == "com.samsung.android.messaging" ||
                componentName.packageName == "com.samsung.android.phone" ||
                componentName.packageName == "com.sec.android.incallui" ||
                componentName.packageName == "com.sonymobile.android.dialer") {
                if (isCallAllowed(settings))
                    return
            }

            if (componentName.packageName == "com.android.nfc")
                return

            if (componentName.className == "android.app.AlertDialog")
                return

            if (componentName.className == "android.app.ProgressDialog")
                return

            if (componentName.packageName == "com.android.settings"
                    && componentName.className == "com.android.settings.Settings\$SimManagementActivity")
                return

            /* Android upgrade task related code */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || settings.prefs["isUpgradable"]?.toBoolean() == true) {
                // com.android.packageinstaller/com.android.packageinstaller.PackageInstallerActivity
                when (componentName.packageName) {
                    "com.google.android.packageinstaller",
                    "com.android.packageinstaller" ->
                        return
                }
            }

            // This package passes only when "isIdc" is "true".
            if (componentName.packageName == "net.smiglobal.smimobile") {
                if (settings.prefs["isIdc"]?.toBoolean() == true) {
                    return
                }
            }

            // The settings dialog and the default-SMS change screen are checked only from KitKat
            // on, where Telephony.Sms exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (componentName.packageName == "com.android.settings" && componentName.className == "android.app.Dialog")
                    return

                // screen for changing the default SMS app
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
                // packageName here is the service's own package, not the window's. The extra names
                // this app, and the window must be the exact activity that handles the change
                // request.
                if (hasExactActivity(intent, componentName))
                    return
            }

            // SDK LEVEL 26 // Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // As above, the URI carries this service's own package, and only the exact
                // settings activity for that intent passes.
                val uri = Uri.fromParts("package", packageName, null)
                val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri)
                if (hasExactActivity(intent, componentName))
                    return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                val uri = Uri.fromParts("package", packageName, null)
                val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri)
                if (hasExactActivity(intent, componentName))
                    return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Settings.ACTION_MANAGE_WRITE_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                val intent = Intent("android.settings.action.MANAGE_WRITE_SETTINGS", uri)
                if (hasExactActivity(intent, componentName))
                    return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
                val intent = Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")
                // This intent carries no package data; the exact activity that resolves it passes.
                if (hasExactActivity(intent, componentName))
                    return
            }

            // Intent{act=android.intent.action.VIEW flg=0x10000000 typ=application/pdf cmp=com.google.android.apps.pdfviewer/com.google.android.apps.viewer.PdfViewerActivity }
            settings.prefs["getSaiFilePath"]?.let {
                // A non-empty "getSaiFilePath" lets every app that resolves a PDF view intent
                // pass, matched by package only.
                if (it.length > 0) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.type = "application/pdf"
                    if (hasMatchingActivity(intent, componentName))
                        return
                }
            }

            // app selection dialog e.g. after clicking Viber contact
            // ComponentName {android / com.android.internal.app.ResolverActivity}
            if (componentName.className == "com.android.internal.app.ResolverActivity")
                // The system chooser shown when several apps handle an intent passes, so the user
                // can pick a target. The chosen app is then checked as its own window.
                return

            Log.i(LOG_TAG, "$componentName not allowed")
            // Reached only when every rule above failed. The broadcast asks the system to close
            // open dialogs before the configured app is brought forward.
            val intent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            sendBroadcast(intent)
            settings.prefs["appPackageName"]?.let {
                // getLaunchIntentForPackage returns an intent with FLAG_ACTIVITY_NEW_TASK set,
                // which a service context needs for startActivity. It is null when the package has
                // no launcher activity.
                val launchIntent = packageManager.getLaunchIntentForPackage(it)
                if (launchIntent != null) {
                    startActivity(launchIntent)
                } else {
                    // With no launch intent, only this log is written and the blocked window stays
                    // in front.
                    Log.e(LOG_TAG, "can't locate Touchguard ($it)")
                }
            } ?: run {
                Log.e(LOG_TAG, "Touchguard package name not provided")
            }
        } ?: run {
            // A null event skips every check and only logs.
            Log.e(LOG_TAG, "null event")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(LOG_TAG, "-- onCreate() --")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(LOG_TAG, "-- onDestroy() --")
    }

    /**
     * The service keeps no work running between events, so an interrupt only logs.
     */
    override fun onInterrupt() {
        Log.d(LOG_TAG, "-- onInterrupt() --")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(LOG_TAG, "-- onServiceConnected() --")
        // Assigning serviceInfo applies these values to the running service: only window-state
        // events, generic feedback, and views not marked important for accessibility included.
        serviceInfo = AccessibilityServiceInfo().also {
            it.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            it.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            it.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
        }
    }
}
