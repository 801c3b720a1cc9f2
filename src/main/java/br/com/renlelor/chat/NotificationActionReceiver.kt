package br.com.renlelor.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.util.UUID

/**
 * Handles notification action button taps and direct reply (RemoteInput).
 *
 * Actions:
 *  - [ACTION_DIRECT_REPLY]  : send a message from the notification inline reply box
 *  - [ACTION_MARK_READ]     : mark all messages in a conversation as read
 *  - [ACTION_ANSWER_CALL]   : answer a call from the call notification
 *  - [ACTION_DECLINE_CALL]  : decline a call from the call notification
 *  - [ACTION_HANGUP_CALL]   : hang up a call from the call notification
 */
class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DIRECT_REPLY  = "br.com.renlelor.chat.ACTION_DIRECT_REPLY"
        const val ACTION_MARK_READ     = "br.com.renlelor.chat.ACTION_MARK_READ"
        const val ACTION_ANSWER_CALL   = "br.com.renlelor.chat.ACTION_ANSWER_CALL"
        const val ACTION_DECLINE_CALL  = "br.com.renlelor.chat.ACTION_DECLINE_CALL"
        const val ACTION_HANGUP_CALL   = "br.com.renlelor.chat.ACTION_HANGUP_CALL"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The HTTP fallbacks below use the current token; a process started for this broadcast has none yet.
        NetworkClient.setCurrentAuthToken(Prefs.getAuthToken(context))
        val action = intent.action ?: return
        // Without a stored user id, every action is ignored, including call actions.
        val myId   = Prefs.getUserId(context) ?: return
        val server = Prefs.getServerUrl(context)

        when (action) {

            ACTION_DIRECT_REPLY -> {
                val contactId  = intent.getStringExtra("sender_id") ?: return
                val results    = RemoteInput.getResultsFromIntent(intent)
                val replyText  = results?.getCharSequence("key_text_reply")
                    ?.toString()?.trim().orEmpty()
                // A reply that is empty after trimming sends nothing and leaves the notification
                // in place.
                if (replyText.isEmpty()) return

                // Clear the notification immediately so it doesn't linger
                RenlelorConnectionService.clearMessageNotification(context, contactId)

                // Send message in background thread
                Thread {
                    try {
                        // One temp_id is created per reply, so the WebSocket send and the HTTP
                        // fallback carry the same id.
                        val tempId = UUID.randomUUID().toString()
                        // Send via WebSocket if available, fallback HTTP
                        val wsOk = RenlelorConnectionService.sendWs(JSONObject().apply {
                            put("type",        "chat:send")
                            put("receiver_id", contactId)
                            put("content",     replyText)
                            put("msg_type",    "text")
                            put("temp_id",     tempId)
                        })
                        // HTTP is used only when sendWs reports false. An exception thrown by
                        // sendWs skips both the fallback and the read-marking.
                        if (!wsOk) {
                            NetworkClient.sendMessageHttp(server, myId, contactId, replyText, temp_id = tempId)
                        }
                        // Also mark messages as read on server
                        NetworkClient.markMessagesReadHttp(server, myId, contactId)
                    } catch (e: Exception) {
                        Log.w("RenlelorNotifRx", "Direct reply error: ${e.message}")
                    }
                }.start()
            }

            ACTION_MARK_READ -> {
                val contactId = intent.getStringExtra("sender_id") ?: return
                RenlelorConnectionService.clearMessageNotification(context, contactId)
                // Network calls run on a separate thread because onReceive runs on the main
                // thread.
                Thread {
                    try {
                        val wsOk = RenlelorConnectionService.sendWs(JSONObject().apply {
                            put("type",       "chat:read")
                            put("contact_id", contactId)
                        })
                        // Failures are swallowed silently; the notification has already been
                        // cleared either way.
                        if (!wsOk) NetworkClient.markMessagesReadHttp(server, myId, contactId)
                    } catch (_: Exception) {}
                }.start()
            }

            ACTION_ANSWER_CALL -> {
                val callId    = intent.getStringExtra("call_id") ?: return
                // Only call_id is required. Missing peer details fall back to empty strings or
                // "Contato".
                val peerId    = intent.getStringExtra("peer_id") ?: ""
                val peerName  = intent.getStringExtra("peer_name") ?: "Contato"
                val peerPhone = intent.getStringExtra("peer_phone") ?: ""
                // When the service completes this call id as a self-test, handling stops here and
                // no call is accepted or shown.
                if (RenlelorConnectionService.completeSelfTest(context, callId)) return
                // The call screen opens only after the session accepts the call; a refused accept
                // leaves everything as it was.
                if (!CallSession.accept(context, callId)) return
                // Open CallActivity with answer intent
                val callIntent = Intent(context, CallActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("call_id",    callId)
                    putExtra("peer_id",    peerId)
                    putExtra("peer_name",  peerName)
                    putExtra("peer_phone", peerPhone)
                    putExtra("is_incoming", true)
                    putExtra("call_status", "accepting")
                }
                context.startActivity(callIntent)
            }

            ACTION_DECLINE_CALL, ACTION_HANGUP_CALL -> {
                val callId = intent.getStringExtra("call_id") ?: return
                if (RenlelorConnectionService.completeSelfTest(context, callId)) return
                // The third argument is true only for decline, so hang-up passes false.
                CallSession.end(context, callId, action == ACTION_DECLINE_CALL)
            }
        }
    }
}
