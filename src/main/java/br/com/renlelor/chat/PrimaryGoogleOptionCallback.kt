/*
 * Handles the result of the primary Google ID option request. A response goes to
 * GoogleAuthHelper.handleCredentialResponse, and a user cancellation ends with a message on the UI
 * thread. Any other failure is logged and retried through
 * GoogleAuthHelper.launchSignInWithGoogleFallback with the same credential manager, nonce and
 * callbacks.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

class PrimaryGoogleOptionCallback(
    private val activity: Activity,
    private val onToken: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val credentialManager: CredentialManager,
    private val nonce: String,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) =
        GoogleAuthHelper.handleCredentialResponse(activity, result, onToken, onError)

    override fun onError(e: GetCredentialException) {
        // Cancellation is reported without a retry. Every other error type takes the fallback
        // path.
        when (e) {
            is GetCredentialCancellationException -> {
                activity.runOnUiThread { onError("Login com Google cancelado.") }
            }
            else -> {
                Log.w("RenlelorGoogleAuth", "GetGoogleIdOption failed (${e.type}): ${e.message}; trying GetSignInWithGoogleOption fallback")
                activity.runOnUiThread {
                    // If the activity is finishing or destroyed when this runs, no fallback is
                    // launched and neither callback fires. GoogleAuthHelper.markCompleted is
                    // called instead.
                    if (activity.isFinishing || activity.isDestroyed) {
                        GoogleAuthHelper.markCompleted()
                        return@runOnUiThread
                    }
                    GoogleAuthHelper.launchSignInWithGoogleFallback(activity, credentialManager, nonce, onToken, onError)
                }
            }
        }
    }
}
