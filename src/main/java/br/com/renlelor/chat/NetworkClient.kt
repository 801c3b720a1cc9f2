// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client of the chat server (NetworkClient-and-API.md §1 and §7). Every network call blocks;
 * non-2xx answers throw [HttpFailure], transport failures a plain IOException.
 */
object NetworkClient {

    /** A non-2xx answer; [response] is the raw body. The message keeps the `HTTP <code>: <body>` form. */
    class HttpFailure(val status: Int, val response: String) : IOException("HTTP $status: $response")

    /** One row of `GET /api/devices`; [lastSeen] is epoch ms. */
    data class ConnectedDeviceInfo(
        val id: String,
        val deviceInfo: String,
        val platform: String,
        val lastSeen: Long,
        val isCurrent: Boolean
    )

    // ---- §1.2 helpers

    fun getCurrentAuthToken(): String = TODO("scaffold")

    fun setCurrentAuthToken(token: String): Unit = TODO("scaffold")

    fun sha256Hex(bytes: ByteArray): String = TODO("scaffold")

    /** (status, code, text); never throws. */
    fun parseHttpError(message: String?): Triple<Int, String, String> = TODO("scaffold")

    // ---- §1.3 #1-#34

    fun registerUserWithToken(
        serverUrl: String,
        phone: String,
        name: String,
        deviceInfo: String,
        permissions: Map<String, Boolean>,
        username: String,
        password: String,
        isPublicBusiness: Boolean,
        createSession: Boolean
    ): Triple<UserProfile, String, String> = TODO("scaffold")

    fun loginOrRegisterWithGoogleHttp(
        serverUrl: String,
        idToken: String,
        deviceInfo: String,
        allowRegister: Boolean,
        isPublicBusiness: Boolean
    ): Triple<UserProfile, String, String> = TODO("scaffold")

    fun fetchGoogleAuthNonceHttp(serverUrl: String): String = TODO("scaffold")

    fun fetchMyProfileStrict(serverUrl: String, authToken: String): UserProfile = TODO("scaffold")

    fun updateProfileHttp(
        serverUrl: String,
        userId: String,
        name: String?,
        statusText: String?,
        avatarColor: String?,
        bio: String?,
        avatarMediaId: String?,
        instagram: String?,
        tiktok: String?,
        youtube: String?,
        website: String?,
        permissions: Map<String, Boolean>?,
        authToken: String,
        strict: Boolean
    ): UserProfile = TODO("scaffold")

    fun changePasswordHttp(
        serverUrl: String,
        newPassword: String,
        proof: AccountSecurity.Proof,
        authToken: String
    ): JSONObject = TODO("scaffold")

    fun linkGoogleAccountHttp(
        serverUrl: String,
        idToken: String,
        currentPassword: String,
        authToken: String
    ): JSONObject = TODO("scaffold")

    /** Never throws: true on 2xx or 401, false otherwise. */
    fun logoutDeviceSessionHttp(serverUrl: String, authToken: String): Boolean = TODO("scaffold")

    fun fetchConnectedDevicesHttp(serverUrl: String, authToken: String): List<ConnectedDeviceInfo> = TODO("scaffold")

    /** [deviceId] may be the literal `all_others`. */
    fun disconnectDeviceHttp(serverUrl: String, deviceId: String, authToken: String): Unit = TODO("scaffold")

    fun addContactHttp(
        serverUrl: String,
        code: String = "",
        userId: String = "",
        trustMode: String = "trusted",
        unblock: Boolean = false
    ): JSONObject = TODO("scaffold")

    fun updateContactLicenseHttp(serverUrl: String, peerId: String, mode: String, authToken: String): Unit =
        TODO("scaffold")

    /** Never throws: emptyList on failure. */
    fun fetchUserKeys(serverUrl: String, userId: String): List<CryptoManager.PeerDeviceKeyBundle> = TODO("scaffold")

    fun sendMessageHttp(
        serverUrl: String,
        senderId: String,
        receiverId: String,
        content: String,
        msgType: String = "text",
        mediaId: String = "",
        mediaData: String = "",
        replyTo: String = "",
        context: String = "",
        temp_id: String = ""
    ): ChatMessage = TODO("scaffold")

    fun markMessagesReadHttp(serverUrl: String, myId: String, contactId: String): Unit = TODO("scaffold")

    /** Never throws: null on failure. */
    fun getGroupHttp(serverUrl: String, groupId: String, myId: String): GroupProfile? = TODO("scaffold")

    /** Never throws: false on failure. */
    fun leaveGroupHttp(serverUrl: String, groupId: String, myId: String): Boolean = TODO("scaffold")

    fun createGroupHttp(
        serverUrl: String,
        name: String,
        description: String,
        avatarMediaId: String = "",
        sendMode: String = "all",
        allMembersAdmin: Boolean = false,
        members: List<String> = emptyList(),
        userId: String = "",
        clientRef: String = ""
    ): GroupProfile = TODO("scaffold")

    fun getGroupInviteLinkHttp(serverUrl: String, groupId: String, authToken: String): JSONObject = TODO("scaffold")

    fun resetGroupInviteLinkHttp(serverUrl: String, groupId: String, authToken: String): JSONObject = TODO("scaffold")

    /** With [strict], non-2xx throws; otherwise any failure gives null. */
    fun previewBusinessLinkHttp(
        serverUrl: String,
        link: String,
        authToken: String,
        strict: Boolean = false
    ): JSONObject? = TODO("scaffold")

    fun redeemBusinessLinkHttp(
        serverUrl: String,
        link: String,
        idempotencyKey: String,
        via: String,
        linkId: String,
        confirm: String,
        allowUnblock: Boolean,
        authToken: String
    ): JSONObject = TODO("scaffold")

    /** null on 404; other errors throw. */
    fun getMiniAppHttp(serverUrl: String, appId: String, authToken: String): JSONObject? = TODO("scaffold")

    fun getMiniAppCatalogHttp(serverUrl: String, contactId: String, authToken: String): JSONObject? = TODO("scaffold")

    fun listMyMiniAppsHttp(serverUrl: String, authToken: String): JSONArray = TODO("scaffold")

    fun listMiniAppConsentsHttp(serverUrl: String, authToken: String): JSONObject? = TODO("scaffold")

    /** Never throws: null on failure. */
    fun getMiniAppConsentHttp(serverUrl: String, appId: String, versionSha: String, authToken: String): JSONObject? =
        TODO("scaffold")

    fun putMiniAppConsentHttp(
        serverUrl: String,
        appId: String,
        granted: List<String>,
        declined: List<String>,
        expectedRevision: Int,
        authToken: String
    ): JSONObject = TODO("scaffold")

    fun revokeMiniAppConsentHttp(serverUrl: String, appId: String, authToken: String): Unit = TODO("scaffold")

    fun fetchCalls(serverUrl: String, userId: String, authToken: String): List<CallRecord> = TODO("scaffold")

    fun initiateCallHttp(serverUrl: String, callerId: String, calleeId: String, authToken: String): JSONObject =
        TODO("scaffold")

    fun acceptCallHttp(serverUrl: String, callId: String, userId: String, authToken: String): JSONObject =
        TODO("scaffold")

    fun endCallHttp(serverUrl: String, callId: String, userId: String, reason: String, authToken: String): Unit =
        TODO("scaffold")

    fun approveDeviceLinkHttp(serverUrl: String, code: String, authToken: String): Unit = TODO("scaffold")

    // ---- §7 #35-#49

    fun loginWithPasswordHttp(
        serverUrl: String,
        login: String,
        password: String,
        deviceInfo: String
    ): Triple<UserProfile, String, String> = TODO("scaffold")

    fun fetchContactsHttp(serverUrl: String, authToken: String): List<UserProfile> = TODO("scaffold")

    fun fetchGroupsHttp(serverUrl: String, myId: String, authToken: String): List<GroupProfile> = TODO("scaffold")

    fun fetchMessagesHttp(
        serverUrl: String,
        peerId: String,
        before: Long = 0,
        limit: Int = 50,
        authToken: String
    ): List<ChatMessage> = TODO("scaffold")

    fun syncHttp(serverUrl: String, since: Long, authToken: String): JSONObject = TODO("scaffold")

    fun uploadMediaHttp(serverUrl: String, file: File, mime: String, fileName: String, authToken: String): JSONObject =
        TODO("scaffold")

    fun downloadMediaHttp(serverUrl: String, mediaIdOrPath: String, authToken: String): ByteArray = TODO("scaffold")

    fun fetchBadgeHttp(serverUrl: String, authToken: String): JSONObject = TODO("scaffold")

    fun registerPushTokenHttp(serverUrl: String, authToken: String, provider: String, token: String): Unit =
        TODO("scaffold")

    fun addGroupMembersHttp(
        serverUrl: String,
        groupId: String,
        members: List<String>,
        myId: String,
        authToken: String
    ): GroupProfile = TODO("scaffold")

    fun updateGroupHttp(
        serverUrl: String,
        groupId: String,
        myId: String,
        fields: JSONObject,
        authToken: String
    ): GroupProfile = TODO("scaffold")

    fun setGroupMemberRoleHttp(
        serverUrl: String,
        groupId: String,
        memberId: String,
        role: String,
        myId: String,
        authToken: String
    ): GroupProfile = TODO("scaffold")

    fun removeGroupMemberHttp(
        serverUrl: String,
        groupId: String,
        memberId: String,
        myId: String,
        authToken: String
    ): GroupProfile = TODO("scaffold")

    fun setGroupMuteHttp(serverUrl: String, groupId: String, muted: Boolean, mutedUntil: Long, authToken: String): Unit =
        TODO("scaffold")

    fun publishKeysHttp(serverUrl: String, payload: JSONObject, authToken: String): Unit = TODO("scaffold")
}
