/*
 * Holds the fields of a new group and moves them between JSON and a server call. toJson and
 * fromJson use the same snake_case keys, so a request written by toJson reads back through
 * fromJson with the same clientRef. send passes every field to NetworkClient.createGroupHttp.
 */
package br.com.renlelor.chat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

data class GroupCreationRequest(
    val name: String,
    val description: String,
    val avatarMediaId: String,
    val sendMode: String,
    val allMembersAdmin: Boolean,
    val members: List<String>,
    val clientRef: String = UUID.randomUUID().toString(),
) {
    /**
     * Members are written as a JSON array of strings, in list order.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("description", description)
        put("avatar_media_id", avatarMediaId)
        put("send_mode", sendMode)
        put("all_members_admin", allMembersAdmin)
        put("members", JSONArray(members))
        put("client_ref", clientRef)
    }

    /**
     * clientRef is sent unchanged, so sending the same request object twice reuses one reference.
     * A request built without one gets a fresh random UUID.
     */
    @Throws(JSONException::class)
    fun send(server: String, userId: String): GroupProfile =
        NetworkClient.createGroupHttp(
            server,
            name,
            description,
            avatarMediaId = avatarMediaId,
            sendMode = sendMode,
            allMembersAdmin = allMembersAdmin,
            members = members,
            userId = userId,
            clientRef = clientRef,
        )

    companion object {
        @Throws(JSONException::class)
        fun fromJson(value: JSONObject): GroupCreationRequest {
            // Every key is required. A missing key or a wrong type throws JSONException instead of
            // falling back to a default, and this includes client_ref.
            val array = value.getJSONArray("members")
            return GroupCreationRequest(
                name = value.getString("name"),
                description = value.getString("description"),
                avatarMediaId = value.getString("avatar_media_id"),
                sendMode = value.getString("send_mode"),
                allMembersAdmin = value.getBoolean("all_members_admin"),
                members = List(array.length()) { i -> array.getString(i) },
                clientRef = value.getString("client_ref"),
            )
        }
    }
}
