/*
 * Builds a contact authorization request from a JSON object. Each field is read first from a flat
 * top-level key, then from the nested "from_user" object, then from a fixed default, so both
 * payload shapes give the same result.
 */
package br.com.renlelor.chat

import org.json.JSONObject

data class ContactAuthRequest(
    val id: String,
    val fromUserId: String,
    val fromUserName: String,
    val fromUserPhone: String,
    val fromUserColor: String,
    val fromUserAvatarUrl: String,
    val message: String,
    val status: String,
    val createdAt: Long,
) {
    companion object {
        fun fromJson(obj: JSONObject): ContactAuthRequest {
            val from = obj.optJSONObject("from_user")
            // A top-level "from_avatar_media_id" wins over the id in "from_user"; with neither
            // present the id is empty.
            val avatarId = obj.optString("from_avatar_media_id", from?.optString("avatar_media_id", "").orEmpty())
            // With no avatar url in "from_user", the media id gives a relative media path.
            val mediaUrl = if (avatarId.isNotEmpty()) "/api/media/$avatarId" else ""
            // The avatar URL is resolved in a set order. An "avatar_url" in "from_user" is used
            // first, then the media path, and a top-level "from_avatar_url" on the next lines
            // overrides both. Example: only "from_avatar_media_id" set to "abc" gives
            // "/api/media/abc".
            val avatarUrl = from?.optString("avatar_url", mediaUrl) ?: mediaUrl
            // When "created_at" is missing, the current time is used, so such a request reads as
            // just created.
            return ContactAuthRequest(
                id = obj.optString("id", ""),
                fromUserId = obj.optString("from_user_id", from?.optString("id", "").orEmpty()),
                fromUserName = obj.optString("from_user_name", from?.optString("name", "Contato") ?: "Contato"),
                fromUserPhone = obj.optString("from_user_phone", from?.optString("phone", "") ?: ""),
                fromUserColor = obj.optString("from_user_color", from?.optString("avatar_color", "#00A884") ?: "#00A884"),
                fromUserAvatarUrl = obj.optString("from_avatar_url", avatarUrl),
                message = obj.optString("message", "Solicitou autorização para enviar mensagens"),
                status = obj.optString("status", "pending"),
                createdAt = obj.optLong("created_at", System.currentTimeMillis()),
            )
        }
    }
}
