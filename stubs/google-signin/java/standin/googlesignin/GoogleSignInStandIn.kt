// STAND-IN for Google's sign-in service (the credential provider that Google's services put on a
// device), which can't be had here. androidx.credentials reaches it as its credential provider where
// the framework's credential service is not available: it loads the class named by the meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY of a <service> in AndroidManifest.xml, through a
// (Context) constructor.
// It answers GetGoogleIdOption and GetSignInWithGoogleOption like the sign-in sheet: a picker with
// the test account named by the setting "account" (an e-mail; prefs file "google_signin_stand_in",
// optional "name"); picking it answers a Google ID token, an unsigned JWT with sub, email, name and
// the request's nonce; "Cancelar" or Back cancels. With no account set: NoCredentialException.
package standin.googlesignin

import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Holds the provider's meta-data in the manifest; never bound. */
class GoogleSignInStandInService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

class GoogleSignInStandIn(private val appContext: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val answered = AtomicBoolean(false)
        // One answer per request, none once the caller cancelled.
        fun answer(response: GetCredentialResponse?, error: GetCredentialException?) {
            if (cancellationSignal?.isCanceled == true || !answered.compareAndSet(false, true)) return
            executor.execute { if (response != null) callback.onResult(response) else callback.onError(error!!) }
        }
        var clientId = ""
        var nonce: String? = null
        for (option in request.credentialOptions) when (option) {
            is GetGoogleIdOption -> { clientId = option.serverClientId; nonce = option.nonce.orEmpty() }
            is GetSignInWithGoogleOption -> { clientId = option.serverClientId; nonce = option.nonce.orEmpty() }
        }
        if (nonce == null) return answer(null, GetCredentialUnsupportedException("Só contas Google."))
        val prefs = appContext.getSharedPreferences("google_signin_stand_in", Context.MODE_PRIVATE)
        val email = prefs.getString("account", "").orEmpty().trim()
        if (email.isEmpty()) return answer(null, NoCredentialException("Nenhuma conta Google neste aparelho."))
        val name = prefs.getString("name", "").orEmpty().ifBlank { email.substringBefore('@') }
        val activity = context as? Activity
            ?: return answer(null, GetCredentialUnsupportedException("O seletor de conta precisa de uma Activity."))
        val cancelled = GetCredentialCancellationException("Seleção de conta cancelada.")
        activity.runOnUiThread {
            if (cancellationSignal?.isCanceled == true || activity.isFinishing) return@runOnUiThread
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Escolha uma conta")
                .setItems(arrayOf("$name\n$email")) { _, _ ->
                    answer(GetCredentialResponse(googleIdCredential(email, name, clientId, nonce.orEmpty())), null)
                }
                .setNegativeButton("Cancelar") { _, _ -> answer(null, cancelled) }
                .setOnCancelListener { answer(null, cancelled) }
                .show()
            cancellationSignal?.setOnCancelListener { activity.runOnUiThread { dialog.dismiss() } }
        }
    }

    private fun googleIdCredential(email: String, name: String, clientId: String, nonce: String): GoogleIdTokenCredential {
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())).toString().take(21)
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("sub", sub)
            .put("email", email).put("email_verified", true).put("name", name).put("nonce", nonce)
            .put("iat", now).put("exp", now + 3600)
        val jwt = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + "."
        return GoogleIdTokenCredential.Builder().setId(email).setIdToken(jwt).setDisplayName(name).build()
    }

    private fun b64(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Não guarda credenciais.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
