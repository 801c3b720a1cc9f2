/*
 * Handles a dropped WebSocket. It tells listeners and the foreground notification, but only for
 * the current generation and session.
 */
package br.com.renlelor.chat

import android.util.Log

internal class GenerationDisconnectHandler(
    private val myGen: Int,
    private val service: RenlelorConnectionService,
    private val session: SessionSnapshot
) : (String) -> Unit {
    override fun invoke(reason: String) {
        // Disconnects from older generations or other sessions are ignored, so they cannot mark
        // the live connection as down.
        if (myGen != service.wsGeneration.get() || !SessionHealth.matches(service, session)) return
        Log.w(RenlelorConnectionService.TAG, "WebSocket disconnected (gen=$myGen): $reason")
        EventBus.postConnectionChanged(false)
        service.startForegroundSafe(RenlelorConnectionService.IDLE_TEXT, CallFgsRules.Momento.WS_CAIU)
    }
}
