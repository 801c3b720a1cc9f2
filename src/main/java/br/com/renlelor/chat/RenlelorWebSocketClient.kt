package br.com.renlelor.chat

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RenlelorWebSocketClient - um único uso: conecta uma vez em `<serverUrl>/ws` e nunca reconecta
 * sozinho (o serviço cuida do recuo e das gerações).
 * - Quadros de texto que são objetos JSON vão para [onMessage]; o resto é descartado.
 * - Quadros binários vão inteiros, cabeçalho incluído, para [onBinary].
 * - [onDisconnected] dispara no máximo uma vez; nada dispara depois de [closeQuietly].
 */
class RenlelorWebSocketClient(
    private val serverUrl: String,
    private val authToken: String,
    private val onConnected: () -> Unit,
    private val onMessage: (JSONObject) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
    private val onDisconnected: (String) -> Unit,
) {
    @Volatile private var socket: WebSocket? = null
    @Volatile private var open = false
    private val quiet = AtomicBoolean(false)
    private val ended = AtomicBoolean(false)

    /** Não bloqueia: o aperto de mão corre na thread do OkHttp. */
    fun connect() {
        val request = Request.Builder().url(serverUrl + "/ws").apply {
            if (authToken.isNotBlank()) header("Authorization", "Bearer $authToken")
        }.build()
        socket = client.newWebSocket(request, Listener())
    }

    fun isOpen(): Boolean = open && !quiet.get()

    /** false se o socket não está aberto ou a fila de envio recusou. */
    fun send(json: JSONObject): Boolean {
        val ws = socket ?: return false
        return isOpen() && ws.send(json.toString())
    }

    fun closeQuietly() {
        if (!quiet.compareAndSet(false, true)) return
        open = false
        try {
            socket?.close(1000, null)
        } catch (_: Exception) {
        }
    }

    private fun end(reason: String) {
        open = false
        if (!quiet.get() && ended.compareAndSet(false, true)) onDisconnected(reason)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (quiet.get()) return
            open = true
            onConnected()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (quiet.get()) return
            val json = try { JSONObject(text) } catch (_: Exception) { return }
            onMessage(json)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!quiet.get()) onBinary(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end("closed $code $reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end("closed $code $reason")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val reason = if (response != null) {
                val body = try { response.body?.string() ?: "" } catch (_: Exception) { "" }
                "HTTP ${response.code}: $body"
            } else {
                t.message ?: t.javaClass.simpleName
            }
            end(reason)
        }
    }

    private companion object {
        val client = NetworkClient.http.newBuilder().pingInterval(20, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()
    }
}
