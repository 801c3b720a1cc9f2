/*
 * Receives the result of a Credential Manager request made with the Sign in with Google option. A
 * response goes to GoogleAuthHelper.handleCredentialResponse with the same activity and callbacks.
 * A failure is logged, turned into a Portuguese message and delivered through onError on the UI
 * thread.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

class FallbackGoogleOptionCallback(
    private val activity: Activity,
    private val onToken: (String) -> Unit,
    private val onError: (String) -> Unit,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) =
        GoogleAuthHelper.handleCredentialResponse(activity, result, onToken, onError)

    override fun onError(e: GetCredentialException) {
        Log.w("RenlelorGoogleAuth", "GetSignInWithGoogleOption failed (${e.type}): ${e.message}")
        // Cancellation and a missing device account get fixed messages. Any other failure shows
        // its message, or its type when the message is null.
        val friendly = when (e) {
            is GetCredentialCancellationException -> "Login com Google cancelado."
            is NoCredentialException -> "Nenhuma conta Google conectada neste aparelho. Adicione uma conta Google nas Configurações do Android."
            else -> "Não foi possível autenticar com o Google (${e.message ?: e.type})."
        }
        activity.runOnUiThread { onError(friendly) }
    }
}
