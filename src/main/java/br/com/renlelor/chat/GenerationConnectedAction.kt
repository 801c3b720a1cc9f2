/*
 * Reacts when a WebSocket of a given generation reports that it connected. It asks
 * ConexaoDaGeracao whether that connection is still current, using the live generation counter and
 * a check of the session snapshot. A stale connection is closed. A current one resets the shared
 * reconnect state, announces the connection, and starts the sync and key publishing.
 */
package br.com.renlelor.chat

import android.util.Log
import kotlin.jvm.internal.Ref

internal class GenerationConnectedAction(
    private val myGen: Int,
    private val service: RenlelorConnectionService,
    private val session: SessionSnapshot,
    private val clients: Array<RenlelorWebSocketClient?>,
    private val retryDelayMs: Ref.LongRef
) : () -> Unit {
    override fun invoke() {
        // The decision is made again on every call, because the generation may have advanced or
        // the session changed while the socket was connecting.
        val acao = ConexaoDaGeracao.aoConectarOuReceber(
            myGen,
            service.wsGeneration.get(),
            SessionHealth.matches(service, session)
        )
        when (acao) {
            ConexaoDaGeracao.Acao.FECHAR -> {
                Log.w(RenlelorConnectionService.TAG, "Conexão de geração velha fechada (gen=$myGen)")
                // clients[0] is read only at this point, so the client can be stored into the
                // array after this action is built.
                clients[0]?.closeQuietly()
            }
            ConexaoDaGeracao.Acao.USAR -> {
                Log.i(RenlelorConnectionService.TAG, "WebSocket connected (gen=$myGen)")
                RenlelorConnectionService.wsCaidoDesdeMs.set(0L)
                // This resets the shared back-off holder, so the next reconnect after a drop
                // starts again at 1500 ms.
                retryDelayMs.element = 1500L
                EventBus.postConnectionChanged(true)
                service.startForegroundSafe(RenlelorConnectionService.IDLE_TEXT, CallFgsRules.Momento.WS_CONECTOU)
                service.performOutOfBandSync()
                service.publishKeysOnce(session)
            }
            else -> {}
        }
    }
}
