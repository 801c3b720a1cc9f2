/*
 * Captures a ui_message payload and its idempotency key so the dispatch can run later as a plain
 * no-argument function.
 */
package br.com.renlelor.chat

import org.json.JSONObject

/**
 * Deferred dispatch of a `ui_message` action through
 * [MiniAppHostDialog.dispatchMiniAppActionAsync].
 */
internal class UiMessageDispatchAction(
    private val dialog: MiniAppHostDialog,
    private val payload: JSONObject,
    private val idempotencyKey: String,
    private val rpcId: Any?,
) : () -> Unit {
    override fun invoke() {
        // payload is passed by reference, so edits made before invoke runs are sent as well.
        dialog.dispatchMiniAppActionAsync(
            "ui_message",
            payload,
            idempotencyKey,
            rpcId,
            true,
        )
    }
}
