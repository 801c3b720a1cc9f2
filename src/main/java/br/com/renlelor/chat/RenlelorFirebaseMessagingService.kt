package br.com.renlelor.chat

import android.content.Context
import android.content.Intent
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Registro do token de push em todas as contas salvas.
 * O endpoint do UnifiedPush (RenlelorPushReceiver) passa por aqui; as mensagens FCM viram o
 * ACTION_PUSH_WAKE do RenlelorPushReceiver.
 */
class RenlelorFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = registerFcmToken(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val wake = Intent(this, RenlelorPushReceiver::class.java).setAction(RenlelorPushReceiver.ACTION_PUSH_WAKE)
        for ((key, value) in message.data) wake.putExtra(key, value)
        sendBroadcast(wake)
    }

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

        private fun registerFcmToken(ctx: Context, token: String) {
            Prefs.setPushToken(ctx, "fcm", token)
            val appCtx = ctx.applicationContext
            Thread { syncPushTokenForAllSavedAccounts(appCtx, "fcm", token) }.start()
        }

        fun fetchAndRegisterTokenIfAvailable(ctx: Context) {
            // Sem configuração do Firebase não há FirebaseApp nem token FCM: volta sem fazer nada.
            if (FirebaseApp.getApps(ctx).isEmpty()) return
            FirebaseMessaging.getInstance().token.addOnSuccessListener { registerFcmToken(ctx, it) }
        }
    }
}
