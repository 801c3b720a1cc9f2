/*
 * Routes each JSON event from a WebSocket to the service. It does so only while that socket's
 * generation and session are still current. Otherwise it closes the socket.
 */
package br.com.renlelor.chat

import android.util.Log
import org.json.JSONObject

internal class GenerationMessageHandler(
    private val myGen: Int,
    private val service: RenlelorConnectionService,
    private val session: SessionSnapshot,
    private val clients: Array<RenlelorWebSocketClient?>
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        if (ConexaoDaGeracao.aoConectarOuReceber(
                myGen,
                service.wsGeneration.get(),
                SessionHealth.matches(service, session)
            ) != ConexaoDaGeracao.Acao.USAR
        ) {
            // Any result other than USAR closes the socket, so an outdated connection stops
            // delivering events.
            clients[0]?.closeQuietly()
        } else {
            synchronized(Prefs) {
                // The check is repeated under the Prefs lock, because the generation could change
                // between the first check and getting the lock.
                if (myGen == service.wsGeneration.get() && SessionHealth.matches(service, session)) {
                   try {
                       // A short wake lock is taken before handling. Any throwable is logged, so
                       // one bad event does not stop later events.
                       service.acquireShortPushWakeLock()
                       service.handleWsEvent(json, session)
                   } catch (e: Throwable) {
                       Log.e(RenlelorConnectionService.TAG, "Error handling WS event: ${e.message}", e)
                   }
                }
            }
        }
    }
}
