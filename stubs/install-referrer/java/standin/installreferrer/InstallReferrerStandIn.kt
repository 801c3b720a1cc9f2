// STAND-IN for Google Play's install-referrer service, which can't be had here (the app runs under
// Robolectric). The real InstallReferrerClient (installreferrer 2.2) asks the package manager for the
// service com.android.vending/com.google.android.finsky.externalreferrer.GetInstallReferrerService
// (action com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE), wants the Play Store package
// at version 80837300 or later, binds the service and reads the referrer through
// IGetInstallReferrerService. install(app) registers that package and service with Robolectric's
// package manager and answers the bind with the binder below, when the setting "referrer" (prefs file
// "install_referrer_stand_in") holds a referrer string. Without it nothing is registered and the
// client answers "not available" (FEATURE_NOT_SUPPORTED), as on a device without the Play Store.
// Compiled with the tests (it needs Robolectric's shadows).
package standin.installreferrer

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object InstallReferrerStandIn {
    const val PREFS = "install_referrer_stand_in"
    private const val PLAY = "com.android.vending"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"

    fun install(app: Application) {
        if (referrer(app) == null) return
        val appInfo = ApplicationInfo().apply { packageName = PLAY }
        val service = ServiceInfo().apply { packageName = PLAY; name = SERVICE; exported = true; applicationInfo = appInfo }
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PLAY; versionCode = 80837300; applicationInfo = appInfo; services = arrayOf(service)
        })
        val component = ComponentName(PLAY, SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setComponent(component), component, Referrer(app))
    }

    private fun referrer(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("referrer", null)

    /** The bound service: answers the setting's referrer at the time of each call. */
    private class Referrer(private val ctx: Context) : IGetInstallReferrerService.Stub() {
        override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer(ctx)) }
    }
}
