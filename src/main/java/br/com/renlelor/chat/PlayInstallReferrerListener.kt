/*
 * Handles the result of the Play Install Referrer connection. On success it parses the referrer
 * string into a business link code, stores it as a pending link and marks the referrer as checked,
 * then ends the connection. Every path, a disconnect included, ends in completeOnce, which uses
 * the shared AtomicBoolean so onComplete runs at most once.
 */
package br.com.renlelor.chat

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.atomic.AtomicBoolean

internal class PlayInstallReferrerListener(
    private val client: InstallReferrerClient,
    private val appCtx: Context,
    private val completed: AtomicBoolean,
    private val onComplete: () -> Unit
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    val details = client.installReferrer
                    val code = BusinessLinkManager.parsePlayInstallReferrer(details?.installReferrer)
                    if (!code.isNullOrEmpty()) {
                        Prefs.setPendingBusinessLink(appCtx, code, "install_referrer", Prefs.getUserId(appCtx) ?: "", false)
                        Log.i("ChatBizLink", "Captured Play Install Referrer business link")
                    }
                    // This is reached only when reading and storing succeed, so a thrown error
                    // leaves the referrer unmarked.
                    Prefs.markInstallReferrerChecked(appCtx)
                } catch (e: Throwable) {
                    Log.w("ChatBizLink", "InstallReferrer read note: ${e.message}")
                } finally {
                    try { client.endConnection() } catch (_: Throwable) {}
                    completeOnce()
                }
            }
            // These responses are marked as checked too, while any other code below only closes
            // the connection.
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                Prefs.markInstallReferrerChecked(appCtx)
                try { client.endConnection() } catch (_: Throwable) {}
                completeOnce()
            }
            else -> {
                try { client.endConnection() } catch (_: Throwable) {}
                completeOnce()
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        try {
            client.endConnection()
        } catch (_: Throwable) { /* ignore */ }
        completeOnce()
    }

    // Notifica a conclusão uma única vez, mesmo que vários callbacks cheguem.
    private fun completeOnce() {
        // Only the first caller that flips the flag from false runs onComplete; if any other
        // holder of the same AtomicBoolean sets it first, this call does nothing.
        if (completed.compareAndSet(false, true)) onComplete.invoke()
    }
}
