/*
 * Builds one immutable participant from the server's group JSON, filling every missing key with a
 * default so a partial payload still yields a member. fromJson tries alternative keys (user_id
 * then id, name then user_name) and derives the avatar URL and role when they are absent.
 */
package br.com.renlelor.chat

import org.json.JSONObject

/**
 * Representa um participante de um grupo do Renlelor Chat.
 */
data class GroupMember(
    val id: String,
    val name: String,
    val accountType: String = "human",
    val avatarColor: String = "#00A884",
    val avatarMediaId: String = "",
    val avatarUrl: String = "",
    val role: String = "member",      // owner | admin | member
    val canSend: Boolean = true,
    val online: Boolean = false,
    val joinedAt: Long = 0
) {
    val userId: String get() = id

    val isAdmin: Boolean get() = role == "admin" || role == "owner"

    companion object {
        fun fromJson(obj: JSONObject): GroupMember {
            val mediaId = obj.optString("avatar_media_id", "")
            // A non-empty avatar_url wins; otherwise a media id such as "abc" becomes
            // "/api/media/abc", and with neither the URL stays empty.
            val avatarUrl = obj.optString("avatar_url", "").takeIf { it.isNotEmpty() }
                ?: if (mediaId.isNotEmpty()) "/api/media/$mediaId" else ""

            return GroupMember(
                id = obj.optString("user_id", obj.optString("id", "")),
                name = obj.optString("name", obj.optString("user_name", "Participante")),
                accountType = obj.optString("account_type", "human"),
                avatarColor = obj.optString("avatar_color", "#00A884"),
                avatarMediaId = mediaId,
                avatarUrl = avatarUrl,
                role = obj.optString("role", if (obj.optBoolean("is_admin", false)) "admin" else "member"),
                canSend = if (obj.has("can_send")) {
                    // can_send may arrive typed differently: false, 0, "false" or "0" deny
                    // sending, while a missing key or a value of any other type, such as JSON
                    // null, allows it.
                    when (val canSend = obj.opt("can_send")) {
                        is Boolean -> canSend
                        is Number -> canSend.toInt() != 0
                        is String -> canSend.equals("true", ignoreCase = true) || canSend == "1"
                        else -> true
                    }
                } else true,
                online = obj.optBoolean("online", false),
                joinedAt = obj.optLong("joined_at", 0)
            )
        }
    }
}
