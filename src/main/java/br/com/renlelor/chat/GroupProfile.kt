/*
 * Builds a group chat profile from a server JSON object and works out the current user's role,
 * admin, management, send and mute flags from fields that may or may not be present. fromJson
 * parses the members array first, so the user's own entry can serve as a fallback. It then
 * resolves the role, takes the admin and manage flags from it, and decides send permission from
 * membership, explicit flags and send mode. Mute state is checked against the device clock once,
 * at parse time. Nested pinned and last messages are handed to ChatMessage.fromJson.
 */
package br.com.renlelor.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * The resolved flags are stored values, so a copy that changes role or sendMode keeps the old
 * isMyAdmin, canManage and myCanSend. Only canISendMessages is recomputed on each read.
 */
data class GroupProfile(
    val id: String,
    val name: String,
    val description: String = "",
    val avatarColor: String = "#00A884",
    val avatarMediaId: String = "",
    val avatarUrl: String = "",
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val sendMode: String = "all",
    val allMembersAdmin: Boolean = false,
    val isMember: Boolean = true,
    val myRole: String = "member",
    val isMyAdmin: Boolean = false,
    val canManage: Boolean = false,
    val myCanSend: Boolean = true,
    val muted: Boolean = false,
    val mutedUntil: Long = 0L,
    val pinnedMessageId: String = "",
    val pinnedMessage: ChatMessage? = null,
    val memberCount: Int = 0,
    val members: List<GroupMember> = emptyList(),
    val unreadCount: Int = 0,
    val lastMessage: ChatMessage? = null,
    val notAdded: List<String> = emptyList(),
    val alreadyCreated: Boolean = false,
) {
    /**
     * True when the current user is a member of this group and may send messages.
     */
    val canISendMessages: Boolean
        get() = isMember && myCanSend

    companion object {
        /**
         * With an empty myUserId no member entry is matched, so the role comes only from JSON
         * fields or "member".
         */
        fun fromJson(obj: JSONObject, myUserId: String = ""): GroupProfile {
            val avatarMediaId = obj.optString("avatar_media_id", "")
            // A server-sent avatar_url wins; otherwise media id "abc" gives "/api/media/abc", and
            // if both are missing the result is "".
            val avatarUrl = obj.optString("avatar_url", "").ifEmpty {
                if (avatarMediaId.isNotEmpty()) "/api/media/$avatarMediaId" else ""
            }
            // A missing array counts as empty, and optJSONObject returns null for non-object
            // entries, so those are skipped.
            val membersArr = obj.optJSONArray("members") ?: JSONArray()
            val members = mutableListOf<GroupMember>()
            for (i in 0 until membersArr.length()) {
                membersArr.optJSONObject(i)?.let { members.add(GroupMember.fromJson(it)) }
            }

            // ── Resolve identity flags ─────────────────────────────────────
            val me = obj.optJSONObject("me")
            // An explicit send_mode string passes through unchanged; otherwise only_admins_send
            // true maps to "admins", and false or absent maps to "all".
            val sendMode = obj.optString(
                "send_mode",
                if (obj.optBoolean("only_admins_send", false)) "admins" else "all"
            )
            // Accepts a boolean or a number: a JSON value of 1 is not a boolean, so the default
            // optInt(...) != 0 applies and yields true.
            val allMembersAdmin = obj.optBoolean("all_members_admin", obj.optInt("all_members_admin", 0) != 0)
            val isMember = if (obj.has("is_member")) obj.optBoolean("is_member", true) else true
            val currentMember = if (myUserId.isNotEmpty()) members.firstOrNull { it.id == myUserId } else null

            // Resolve role. Prefer the explicit `role` inside `me`; otherwise fall back
            // to the `my_role` flat field and, as a last resort, to the
            // matched entry in the `members` array.
            val resolvedMyRole = me?.optString("role", "")?.ifEmpty { null }
                ?: obj.optString("my_role", "").ifEmpty { null }
                ?: currentMember?.role
                ?: "member"

            // Resolve admin flag: explicit `is_admin` first, otherwise the role (the owner counts
            // as admin, as in GroupMember) or `all_members_admin` (when enabled, every member is
            // implicitly admin).
            val roleIsAdmin = resolvedMyRole == "admin" || resolvedMyRole == "owner"
            // An explicit me.is_admin overrides everything; with no me object, role "member" plus
            // all_members_admin 1 still gives true.
            val resolvedIsAdmin = me?.optBoolean("is_admin", roleIsAdmin || allMembersAdmin)
                ?: (roleIsAdmin || allMembersAdmin)

            // Unlike the admin flag, the fallback ignores all_members_admin, so those implicit
            // admins cannot manage unless the role or me.can_manage grants it.
            val resolvedCanManage = me?.optBoolean("can_manage", roleIsAdmin)
                ?: roleIsAdmin

            // Only allow sending if the user is a member AND passes the
            // send_mode requirement.
            val resolvedCanSend = when {
                // The order is significant: non-members are always blocked, then an explicit
                // can_send decides, then admins or "all" mode allow sending.
                !isMember -> false
                me != null && me.has("can_send") -> me.optBoolean("can_send", true)
                resolvedIsAdmin || sendMode == "all" -> true
                sendMode == "admins" -> false
                // Reached only for a send_mode other than "all" or "admins"; without a matched
                // member entry the result is false.
                currentMember != null -> currentMember.canSend
                else -> false
            }

            val mutedFlat = obj.optLong("muted_until", 0L)
            // A muted_until inside me takes precedence over the flat field.
            val mutedUntil = me?.optLong("muted_until", mutedFlat) ?: mutedFlat
            val nowMillis = System.currentTimeMillis()
            val isMuted = when {
                me != null && me.has("muted") -> me.optBoolean("muted", false)
                // -1 means muted with no end; otherwise the timestamp is compared in milliseconds
                // against the current time.
                mutedUntil == -1L -> true
                mutedUntil > nowMillis -> true
                else -> obj.optBoolean("muted", false)
            }

            val lastMsgJson = obj.optJSONObject("last_message")
            // group_id is used only when id is absent.
            val id = obj.optString("id", obj.optString("group_id", ""))
            val pinnedJson = obj.optJSONObject("pinned_message")

            // memberCount uses member_count when present, else the parsed members size, for
            // example 3 entries give 3.
            return GroupProfile(
                id = id,
                name = obj.optString("name", "Grupo"),
                description = obj.optString("description", ""),
                avatarColor = obj.optString("avatar_color", "#00A884"),
                avatarMediaId = avatarMediaId,
                avatarUrl = avatarUrl,
                createdBy = obj.optString("created_by", ""),
                createdAt = obj.optLong("created_at", 0L),
                sendMode = sendMode,
                allMembersAdmin = allMembersAdmin,
                isMember = isMember,
                myRole = resolvedMyRole,
                isMyAdmin = resolvedIsAdmin,
                canManage = resolvedCanManage,
                myCanSend = resolvedCanSend,
                muted = isMuted,
                mutedUntil = mutedUntil,
                pinnedMessageId = obj.optString("pinned_message_id", pinnedJson?.optString("id", "") ?: ""),
                pinnedMessage = pinnedJson?.let { ChatMessage.fromJson(it) },
                memberCount = obj.optInt("member_count", members.size.takeIf { it > 0 } ?: 0),
                members = members,
                unreadCount = obj.optInt("unread_count", 0),
                lastMessage = lastMsgJson?.let { ChatMessage.fromJson(it) }
            )
        }
    }
}
