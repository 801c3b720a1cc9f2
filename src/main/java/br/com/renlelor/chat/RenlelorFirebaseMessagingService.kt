// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Push-token registration for every saved account (Services-Calls-Manifest.md §5). Without
 * firebase-messaging on the class path this is a plain Service, not listed in the manifest.
 */
class RenlelorFirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = TODO("scaffold")

    companion object {
        /** Blocking; registers (provider, token) on each saved account's server. */
        fun syncPushTokenForAllSavedAccounts(ctx: Context, provider: String, token: String): Unit = TODO("scaffold")

        fun fetchAndRegisterTokenIfAvailable(ctx: Context): Unit = TODO("scaffold")
    }
}
