// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialResponse

/** Google sign-in through Credential Manager (MiniApps-Links-Google.md §3.1). */
object GoogleAuthHelper {

    fun isBusy(): Boolean = TODO("scaffold")

    fun requestGoogleIdToken(
        activity: Activity,
        serverUrl: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ): Unit = TODO("scaffold")

    fun markCompleted(): Unit = TODO("scaffold")

    fun prefetchNonce(serverUrl: String): Unit = TODO("scaffold")

    fun handleCredentialResponse(
        activity: Activity,
        result: GetCredentialResponse,
        onToken: (String) -> Unit,
        onError: (String) -> Unit
    ): Unit = TODO("scaffold")

    fun launchSignInWithGoogleFallback(
        activity: Activity,
        credentialManager: CredentialManager,
        nonce: String,
        onToken: (String) -> Unit,
        onError: (String) -> Unit
    ): Unit = TODO("scaffold")

    fun formatBackendError(message: String?, flagA: Boolean, flagB: Boolean): String = TODO("scaffold")
}
