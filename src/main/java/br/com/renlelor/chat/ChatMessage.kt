/*
 * Holds one chat message and builds it from a server JSON object, giving each field a default when
 * its key is missing. Media and reply fields use flat keys first and fall back to the nested
 * "media" and "reply_to_message" objects. The context is kept as a JSON string, and the group id
 * passes through JsonRules.semGrupo. Only status, deliveredAt and readAt are var, so they can
 * change after parsing.
 */
package br.com.renlelor.chat

import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val senderId: String,
    val senderName: String,
    val senderPhone: String,
    val receiverId: String,
    val receiverName: String,
    val content: String,
    val msgType: String,
    val mediaData: String,
    var status: String,
    val createdAt: Long,
    var deliveredAt: Long = 0,
    var readAt: Long = 0,
    // Mídia
    val mediaId: String = "",
    val mediaUrl: String = "",
    // Reply
    val replyTo: String = "",
    val replyToSender: String = "",
    val replyToContent: String = "",
    // Contexto serializado como JSON string
    val contextJson: String = "",
    // Grupo
    val groupId: String = "",
    val groupName: String = "",
    val tempId: String = ""
) {
    companion object {
        fun fromJson(obj: JSONObject): ChatMessage {
            // These nested objects may be null. They are read only when a flat key such as
            // "media_id" or "reply_to_sender" is absent, except mediaUrl, which comes only from
            // "media".
            val media = obj.optJSONObject("media")
            val replyMsg = obj.optJSONObject("reply_to_message")
            // parseia context (string ou objeto JSON)
            val contextObj = obj.optJSONObject("context")
            // Each fallback is tried in order. For example, mediaId is "media_id", then media.id,
            // then "". tempId is "temp_id", then "client_id", then "". A missing "created_at" is
            // replaced by the current time.
            return ChatMessage(
                id = obj.optString("id", ""),
                senderId = obj.optString("sender_id", ""),
                senderName = obj.optString("sender_name", ""),
                senderPhone = obj.optString("sender_phone", ""),
                receiverId = obj.optString("receiver_id", ""),
                receiverName = obj.optString("receiver_name", ""),
                content = obj.optString("content", ""),
                msgType = obj.optString("msg_type", "text"),
                mediaData = obj.optString("media_data", ""),
                status = obj.optString("status", "sent"),
                createdAt = obj.optLong("created_at", System.currentTimeMillis()),
                deliveredAt = obj.optLong("delivered_at", 0L),
                readAt = obj.optLong("read_at", 0L),
                mediaId = obj.optString("media_id", media?.optString("id", "") ?: ""),
                mediaUrl = media?.optString("url", "") ?: "",
                replyTo = obj.optString("reply_to", ""),
                replyToSender = obj.optString("reply_to_sender", replyMsg?.optString("sender_name", "") ?: ""),
                replyToContent = obj.optString("reply_to_content", replyMsg?.optString("content", "") ?: ""),
                contextJson = contextObj?.toString() ?: obj.optString("context", ""),
                groupId = JsonRules.semGrupo(obj.optString("group_id", "")),
                groupName = obj.optString("group_name", ""),
                tempId = obj.optString("temp_id", obj.optString("client_id", ""))
            )
        }
    }
}
