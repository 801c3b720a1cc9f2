/*
 * Answers a pending JSON-RPC request once the user decides whether a captured photo goes to the
 * conversation. The shared flag lets only the first decision through. The dialog's current state
 * is then compared with the app id, token and launch id this object was built with. If any check
 * fails, the request gets error -32001 whatever the user chose. Otherwise acceptance returns a
 * result object carrying photoId, and refusal returns error -32000.
 */
package br.com.renlelor.chat

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Result callback for sending a captured photo to the conversation. Runs at
 * most once ([doneOnce]) and re-checks the session, app token, launch id and
 * camera grant before answering the JSON-RPC request.
 */
internal class CameraSendToChatConfirm(
        private val doneOnce: AtomicBoolean,
        private val dialog: MiniAppHostDialog,
        private val appId: String,
        private val appToken: String,
        private val launchId: String,
        private val rpcId: Any?,
        private val photoId: String,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        // compareAndSet flips the shared flag from false to true atomically, so any later call,
        // from any thread, returns without answering rpcId a second time.
        if (!doneOnce.compareAndSet(false, true)) return
        val nowMs = System.currentTimeMillis()
        // Every condition must hold to go on. The expiry test uses <=, so a token whose
        // retainedTokenExpiresAt equals nowMs already counts as expired.
        if (!dialog.isSessionStillValid() ||
                dialog.resolvedAppId != appId ||
                dialog.retainedAppToken.isEmpty() ||
                dialog.retainedAppToken != appToken ||
                dialog.retainedLaunchId.isEmpty() ||
                dialog.retainedLaunchId != launchId ||
                dialog.retainedTokenExpiresAt <= nowMs ||
                !synchronized(dialog.retainedLaunchScopes) {
                    dialog.retainedLaunchScopes.contains("camera")
                } ||
                !synchronized(dialog.grantedScopes) { dialog.grantedScopes.contains("camera") }) {
            dialog.sendJsonRpcError(
                    rpcId,
                    -32001,
                    "Sessão encerrada ou permissão de câmera revogada",
            )
            return
        }
        if (accepted) {
            val result =
                    JSONObject()
                            .put("ok", true)
                            .put("status", "sent")
                            .put("sent", true)
                            .put("photoId", photoId)
            dialog.sendJsonRpcResponse(rpcId, result)
        } else {
            dialog.sendJsonRpcError(rpcId, -32000, "Falha ao enviar foto para a conversa")
        }
    }
}
