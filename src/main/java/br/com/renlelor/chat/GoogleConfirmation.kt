/*
 * Runs a one-shot Google confirmation: a background thread fetches a nonce from the server, then
 * the UI thread asks Credential Manager for a Sign in with Google credential bound to that nonce.
 * The caller gets the resulting ID token through onToken, or a Portuguese error text through
 * onError. Every stage shares the returned object's ended flag and cancellation signal and
 * re-checks requestAllowed first, and both callbacks are gated on the same compareAndSet, so at
 * most one of them fires. Callers keep the object to cancel the flow, and isCurrent lets them drop
 * the results of a stale flow.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.atomic.AtomicBoolean

class GoogleConfirmation private constructor() {
    /**
     * Set once the flow has delivered a token or an error, or was cancelled. compareAndSet on it
     * is what limits delivery to a single callback.
     */
    private val ended = AtomicBoolean(false)
    /**
     * Passed to getCredentialAsync so that cancel can also abort a picker that is already open.
     */
    private val signal = CancellationSignal()

    /**
     * Ends the flow without calling onToken or onError. The flag makes every later requestAllowed
     * check fail, and the signal cancels the credential request.
     */
    fun cancel() {
        ended.set(true)
        signal.cancel()
    }

    companion object {
        fun request(
            activity: Activity,
            serverUrl: String,
            isCurrent: () -> Boolean,
            onToken: (String) -> Unit,
            onError: (String) -> Unit,
        ): GoogleConfirmation {
            val confirmation = GoogleConfirmation()
            // The network fetch runs off the main thread, and the object is returned at once,
            // before the nonce arrives.
            Thread {
                try {
                    // Checked first so that a flow cancelled or made stale before the thread runs
                    // makes no network call.
                    if (!confirmation.requestAllowed(activity, isCurrent)) return@Thread
                    val nonce = NetworkClient.fetchGoogleAuthNonceHttp(serverUrl)
                    // A blank nonce is reported as a failure instead of being sent to Google.
                    if (nonce.isBlank()) {
                        confirmation.requestError(activity, onError, isCurrent, "Não foi possível iniciar a confirmação Google. Tente novamente.")
                        return@Thread
                    }
                    activity.runOnUiThread {
                        // Checked again because the activity may have finished, or the flow may
                        // have been cancelled, while the nonce was being fetched.
                        if (!confirmation.requestAllowed(activity, isCurrent)) return@runOnUiThread
                        try {
                            val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").setNonce(nonce).build()
                            val request = GetCredentialRequest.Builder()
                                .addCredentialOption(option)
                                .build()
                            // The callbacks run on the main executor, so onToken and onError reach
                            // the caller on the UI thread.
                            CredentialManager.create(activity).getCredentialAsync(
                                activity,
                                request,
                                confirmation.signal,
                                ContextCompat.getMainExecutor(activity),
                                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                                    override fun onResult(result: GetCredentialResponse) {
                                        if (!confirmation.requestAllowed(activity, isCurrent)) return
                                        try {
                                            // A parse failure or a blank token drops into the
                                            // catch and is reported with a message asking the user
                                            // to pick the account again.
                                            val idToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
                                            if (idToken.isBlank()) throw IllegalArgumentException()
                                            // Only the first caller to flip ended delivers, so a
                                            // token never follows an earlier error or a cancel.
                                            if (confirmation.ended.compareAndSet(false, true)) onToken(idToken)
                                        } catch (_: Exception) {
                                            confirmation.requestError(activity, onError, isCurrent, "Não deu para confirmar o Google. Selecione a conta novamente.")
                                        }
                                    }

                                    // A user cancellation gets its own message. Any other failure
                                    // suggests retrying or using the current password.
                                    override fun onError(e: GetCredentialException) {
                                        confirmation.requestError(
                                            activity,
                                            onError,
                                            isCurrent,
                                            if (e is GetCredentialCancellationException) "Confirmação Google cancelada."
                                            else "Não deu para confirmar o Google. Tente novamente ou use a senha atual.",
                                        )
                                    }
                                },
                            )
                        } catch (_: Exception) {
                            // Covers exceptions thrown while building or launching the request on
                            // the UI thread.
                            confirmation.requestError(activity, onError, isCurrent, "Não foi possível abrir o seletor de conta Google.")
                        }
                    }
                } catch (_: Exception) {
                    // Covers failures before the hop to the UI thread, such as the nonce fetch
                    // throwing.
                    confirmation.requestError(
                        activity,
                        onError,
                        isCurrent,
                        "Não foi possível iniciar a confirmação Google. Confira a conexão e tente novamente.",
                    )
                }
            }.apply { name = "MapoGoogleConfirmation" }.start()
            return confirmation
        }

        /**
         * True only while the flow has not ended, the activity is neither finishing nor destroyed,
         * and the caller still treats this flow as current.
         */
        private fun GoogleConfirmation.requestAllowed(activity: Activity, isCurrent: () -> Boolean): Boolean {
            return !ended.get() && !activity.isFinishing && !activity.isDestroyed && isCurrent()
        }

        // Reports the error on the UI thread at most once, and only while the flow is still current.
        private fun GoogleConfirmation.requestError(
            activity: Activity,
            onError: (String) -> Unit,
            isCurrent: () -> Boolean,
            text: String,
        ) {
            activity.runOnUiThread {
                if (requestAllowed(activity, isCurrent) && ended.compareAndSet(false, true)) onError(text)
            }
        }
    }
}
