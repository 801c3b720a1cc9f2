// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import org.json.JSONObject

/**
 * One single-use WebSocket connection to `serverUrl + "/ws"` with the Bearer token
 * (NetworkClient-and-API.md §2.1). The service owns reconnects and generations.
 */
class RenlelorWebSocketClient(
    serverUrl: String,
    authToken: String,
    onConnected: () -> Unit,
    onMessage: (JSONObject) -> Unit,
    onBinary: (ByteArray) -> Unit,
    onDisconnected: (String) -> Unit
) {
    /** Non-blocking. */
    fun connect(): Unit = TODO("scaffold")

    /** false if the socket is not open or the send fails. */
    fun send(json: JSONObject): Boolean = TODO("scaffold")

    fun isOpen(): Boolean = TODO("scaffold")

    /** Idempotent, never throws, never blocks; no callback fires afterwards. */
    fun closeQuietly(): Unit = TODO("scaffold")
}
