package br.com.renlelor.chat

import android.app.Activity
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google sign-in through Credential Manager: GetGoogleIdOption first, GetSignInWithGoogleOption as
 * the one fallback (PrimaryGoogleOptionCallback), each outcome reaching the caller through the
 * Wrapped*Callback pair.
 */
object GoogleAuthHelper {
    /** Set while a request runs; the wrapped callbacks clear it through markCompleted(). */
    private val busy = AtomicBoolean(false)

    /** Single-use nonces fetched ahead for the next request, by server URL. */
    private val prefetchedNonces = ConcurrentHashMap<String, String>()

    fun isBusy(): Boolean = busy.get()

    fun requestGoogleIdToken(
        activity: Activity,
        serverUrl: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        if (!busy.compareAndSet(false, true)) return
        val cleanUrl = serverUrl.trim().trimEnd('/')
        val onToken = WrappedOnTokenCallback(cleanUrl, onSuccess)
        val onFailure = WrappedOnErrorCallback(cleanUrl, onError)
        // The nonce is network I/O, so it is fetched off the main thread.
        Thread {
            val nonce = prefetchedNonces.remove(cleanUrl)
                ?: try { NetworkClient.fetchGoogleAuthNonceHttp(cleanUrl) } catch (_: Exception) { "" }
            activity.runOnUiThread {
                // A closing activity can't host the picker and no callback will run.
                if (activity.isFinishing || activity.isDestroyed) {
                    markCompleted()
                    return@runOnUiThread
                }
                if (nonce.isBlank()) {
                    onFailure("Não foi possível iniciar o login com Google. Confira a conexão e tente novamente.")
                    return@runOnUiThread
                }
                try {
                    val option = GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(activity.getString(R.string.default_web_client_id))
                        .setNonce(nonce)
                        .build()
                    val credentialManager = CredentialManager.create(activity)
                    credentialManager.getCredentialAsync(
                        activity,
                        GetCredentialRequest.Builder().addCredentialOption(option).build(),
                        CancellationSignal(),
                        ContextCompat.getMainExecutor(activity),
                        PrimaryGoogleOptionCallback(activity, onToken, onFailure, credentialManager, nonce)
                    )
                } catch (_: Exception) {
                    onFailure("Não foi possível abrir o seletor de conta Google.")
                }
            }
        }.apply { name = "MapoGoogleAuth" }.start()
    }

    fun markCompleted() {
        busy.set(false)
    }

    /** Fetches the next request's nonce in the background; a failure just leaves none stored. */
    fun prefetchNonce(serverUrl: String) {
        Thread {
            try {
                val nonce = NetworkClient.fetchGoogleAuthNonceHttp(serverUrl)
                if (nonce.isNotBlank()) prefetchedNonces[serverUrl] = nonce
            } catch (_: Exception) {
            }
        }.apply { name = "MapoGoogleNonce" }.start()
    }

    fun handleCredentialResponse(
        activity: Activity,
        result: GetCredentialResponse,
        onToken: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val idToken = try {
            GoogleIdTokenCredential.createFrom(result.credential.data).idToken
        } catch (_: Exception) {
            ""
        }
        activity.runOnUiThread {
            if (idToken.isBlank()) onError("Não deu para ler a conta Google. Selecione a conta novamente.")
            else onToken(idToken)
        }
    }

    fun launchSignInWithGoogleFallback(
        activity: Activity,
        credentialManager: CredentialManager,
        nonce: String,
        onToken: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val option = GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id))
                .setNonce(nonce)
                .build()
            credentialManager.getCredentialAsync(
                activity,
                GetCredentialRequest.Builder().addCredentialOption(option).build(),
                CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                FallbackGoogleOptionCallback(activity, onToken, onError)
            )
        } catch (_: Exception) {
            onError("Não foi possível abrir o seletor de conta Google.")
        }
    }

    /** The server's own text when it sent one, else a short message by status. */
    fun formatBackendError(message: String?, flagA: Boolean, flagB: Boolean): String {
        val (status, _, text) = NetworkClient.parseHttpError(message)
        return when {
            status == 0 -> "Sem conexão com o servidor. Confira a internet e tente novamente."
            text.isNotBlank() -> text
            status == 401 || status == 403 -> "Não deu para confirmar o Google. Selecione a conta novamente."
            status == 429 -> "Muitas tentativas. Aguarde antes de tentar novamente."
            status >= 500 -> "Servidor indisponível. Tente novamente em instantes."
            else -> "Não foi possível entrar com o Google (erro $status)."
        }
    }
}
