/*
 * Models one chat account or contact profile and builds it from a server JSON object. fromJson
 * reads every key with org.json opt methods, so an absent key gives a default instead of an
 * exception. Several fields try alternate keys in order. It also derives the avatar path, the
 * display name and the trust flags, and passes any nested last message to ChatMessage.fromJson.
 */
package br.com.renlelor.chat

import org.json.JSONObject

/**
 * originalName defaults to name, so a profile built without it treats the display name as the
 * original one.
 */
data class UserProfile(
    val id: String,
    val phone: String,
    val name: String,
    val statusText: String,
    val avatarColor: String,
    val online: Boolean,
    val lastSeen: Long,
    val unreadCount: Int = 0,
    val lastMessage: ChatMessage? = null,
    val permissionsGranted: Map<String, Boolean> = emptyMap(),
    val renlelorCode: String = "",
    val codeRotatedAt: Long = 0,
    val codeExpiresAt: Long = 0,
    val bio: String = "",
    val avatarMediaId: String = "",
    val avatarUrl: String = "",
    val instagram: String = "",
    val tiktok: String = "",
    val youtube: String = "",
    val website: String = "",
    val trustMode: String = "none",
    val isTrusted: Boolean = false,
    val trustExpiresAt: Long = 0,
    val peerTrustsMe: String = "none",
    val peerTrustExpiresAt: Long = 0,
    val canMessagePeer: Boolean = true,
    val username: String = "",
    val email: String = "",
    val apiKey: String = "",
    val accountType: String = "human",
    val idFixo: String = "",
    val isPublicBusiness: Boolean = false,
    val verifiedDomain: String = "",
    val originalName: String = name
) {
    /**
     * Only the exact lowercase value matches, and trustExpiresAt and canMessagePeer are not
     * consulted, so the default "none" returns false.
     */
    fun isMessagingBlockedOrExpired(): Boolean {
        // Only a revoked trust mode blocks messaging.
        return trustMode == "revoked"
    }

    companion object {
        fun fromJson(obj: JSONObject): UserProfile {
            val lastMsgObj = obj.optJSONObject("last_message")
            val permsObj = obj.optJSONObject("permissions_granted")
            val permsMap = mutableMapOf<String, Boolean>()
            if (permsObj != null) {
                // Each permission value goes through optBoolean, which accepts real booleans or
                // the strings "true"/"false"; any other value becomes false.
                val keys = permsObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    permsMap[key] = permsObj.optBoolean(key, false)
                }
            }
            
            val avatarMediaId = obj.optString("avatar_media_id", "")
            var avatarUrl = obj.optString("avatar_url", "")
            // An explicit avatar_url wins; otherwise a media id such as "abc" yields the relative
            // path "/api/media/abc", and with neither the URL stays empty.
            if (avatarUrl.isEmpty() && avatarMediaId.isNotEmpty()) {
                avatarUrl = "/api/media/$avatarMediaId"
            }

            val trustMode = obj.optString("trust_mode", "none")
            // An explicit is_trusted wins; when it is absent, the flag is true only if trust_mode
            // is "trusted".
            val isTrusted = obj.optBoolean("is_trusted", trustMode == "trusted")

            // An empty or missing bio falls back to the about key.
            val bioStr = obj.optString("bio", "").ifEmpty { obj.optString("about", "") }
            // Each nested fallback applies only when the outer key is absent or null, so a present
            // empty original_name stays empty rather than reaching "Usuário".
            val originalName = obj.optString("original_name", obj.optString("profile_name", obj.optString("name", "Usuário")))
            val customName = obj.optString("custom_name", obj.optString("nickname", obj.optString("alias", "")))
            // A custom_name of "  Ana " gives the display name "Ana", while an all-blank one keeps
            // originalName.
            val finalDisplayName = if (customName.trim().isNotEmpty()) customName.trim() else originalName

            // peerTrustsMe uses peer_trust_mode when present, else maps the boolean peer_trusts_me
            // to "trusted" or "none"; statusText swaps one fixed phrase for another.
            return UserProfile(
                id = obj.optString("id", ""),
                phone = obj.optString("phone", ""),
                name = finalDisplayName,
                statusText = obj.optString("status_text", "Disponível no MapoChat").replace("Disponível no RenlelorChat", "Disponível no MapoChat"),
                avatarColor = obj.optString("avatar_color", "#00A884"),
                online = obj.optBoolean("online", false),
                lastSeen = obj.optLong("last_seen", 0L),
                unreadCount = obj.optInt("unread_count", 0),
                lastMessage = if (lastMsgObj != null) ChatMessage.fromJson(lastMsgObj) else null,
                permissionsGranted = permsMap,
                renlelorCode = obj.optString("renlelor_code", ""),
                codeRotatedAt = obj.optLong("code_rotated_at", 0L),
                codeExpiresAt = obj.optLong("code_expires_at", 0L),
                bio = bioStr,
                avatarMediaId = avatarMediaId,
                avatarUrl = avatarUrl,
                instagram = obj.optString("instagram", ""),
                tiktok = obj.optString("tiktok", ""),
                youtube = obj.optString("youtube", ""),
                website = obj.optString("website", ""),
                trustMode = trustMode,
                isTrusted = isTrusted,
                trustExpiresAt = obj.optLong("trust_expires_at", 0L),
                peerTrustsMe = obj.optString("peer_trust_mode", if (obj.optBoolean("peer_trusts_me", false)) "trusted" else "none"),
                peerTrustExpiresAt = obj.optLong("peer_trust_expires_at", 0L),
                canMessagePeer = obj.optBoolean("can_message_peer", true),
                username = obj.optString("username", ""),
                email = obj.optString("email", ""),
                apiKey = obj.optString("api_key", ""),
                accountType = obj.optString("account_type", "human"),
                idFixo = obj.optString("id_fixo", obj.optString("public_handle", obj.optString("handle", ""))),
                isPublicBusiness = obj.optBoolean("is_public_business", obj.optBoolean("public_business", false)),
                verifiedDomain = obj.optString("verified_domain", "")
,
                originalName = originalName
            )
        }
    }
}
