package br.com.renlelor.chat

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Registro do token de push em todas as contas salvas.
 * firebase-messaging não está no class path: isto é um Service simples, fora do manifesto, e
 * sem FCM não há token a buscar. O endpoint do UnifiedPush (RenlelorPushReceiver) passa por aqui.
 */
class RenlelorFirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Blocking; registers (provider, token) on each saved account's server. */
        fun syncPushTokenForAllSavedAccounts(ctx: Context, provider: String, token: String) {
            if (token.isEmpty()) return
            // Uma vez por servidor+token: as contas salvas com token e a sessão atual.
            val targets = LinkedHashSet<Pair<String, String>>()
            for (entry in Prefs.getSavedAccounts(ctx, false)) {
                if (entry.authToken.isNotEmpty()) targets.add(entry.serverUrl to entry.authToken)
            }
            SessionHealth.capture(ctx)?.let { targets.add(it.serverUrl to it.token) }
            for ((serverUrl, authToken) in targets) {
                try {
                    NetworkClient.registerPushTokenHttp(serverUrl, authToken, provider, token)
                } catch (_: Exception) {
                    // Uma conta que falha não impede as outras.
                }
            }
        }

        fun fetchAndRegisterTokenIfAvailable(ctx: Context) {
            // Sem firebase-messaging não há token FCM a obter: volta sem fazer nada.
        }
    }
}
