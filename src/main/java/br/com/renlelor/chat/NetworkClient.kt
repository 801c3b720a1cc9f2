/*
 * Wraps the chat server's REST API in blocking calls that each run the same path: a public
 * function builds a JSONObject body, `call` serializes it, `request` adds the URL, the bearer
 * header and a default body, and `rawCall` executes it and turns any non-2xx reply into
 * `HttpFailure`. `call` then parses the reply text into a JSONObject, and the public function
 * picks fields out of it with `opt*` defaults. The one piece of shared mutable state is
 * `currentAuthToken`. Functions without a token parameter read that field at call time, so it must
 * be set with `setCurrentAuthToken` before they run. Some wrappers turn failures into null, false
 * or an empty list, while others let every exception propagate, so each caller must check which
 * kind it is using.
 */
package br.com.renlelor.chat

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * NetworkClient - chamadas REST ao servidor de chat (HTTPS, JSON).
 * - Todas bloqueiam: quem chama já está numa thread de trabalho.
 * - Resposta fora de 2xx vira [HttpFailure]; falha de transporte, IOException comum.
 * - Funções com parâmetro de token usam esse token; as outras, o token atual em memória.
 */
object NetworkClient {

    /** Resposta fora de 2xx; a mensagem segue a forma "HTTP <código>: <corpo>". */
    class HttpFailure(val status: Int, val response: String) : IOException("HTTP $status: $response")

    /**
     * One entry of the `devices` array from `/api/devices`; missing fields become "", 0 or false
     * in `fetchConnectedDevicesHttp`.
     */
    data class ConnectedDeviceInfo(
        val id: String,
        val deviceInfo: String,
        val platform: String,
        val lastSeen: Long,
        val isCurrent: Boolean,
    )

    /**
     * Content type for every JSON body, including the default "{}" body that `request` adds.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * One client shared by all calls here, so connection pooling and the 15 s connect / 30 s read
     * timeouts apply to every request; it is `internal`, so other code in the module can reuse it.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var currentAuthToken: String = ""

    fun getCurrentAuthToken(): String = currentAuthToken

    /**
     * Affects only calls that read the field after this write, such as addContactHttp,
     * sendMessageHttp, fetchUserKeys, createGroupHttp, getGroupHttp and leaveGroupHttp; requests
     * already built keep the old token.
     */
    fun setCurrentAuthToken(token: String) {
        currentAuthToken = token
    }

    /**
     * Pure delegation to CryptoManager, kept here so network callers can hash bytes without
     * importing it.
     */
    fun sha256Hex(bytes: ByteArray): String = CryptoManager.sha256Hex(bytes)

    /** (status, código, texto) de uma mensagem de erro; nunca lança. */
    fun parseHttpError(message: String?): Triple<Int, String, String> {
        // Requires exactly three digits, then an optional space, and DOT_MATCHES_ALL lets the body
        // span lines. A null message is matched as "". A message that does not match, such as a
        // timeout text, gives (0, "", message).
        val match = Regex("^HTTP (\\d{3}): ?(.*)$", RegexOption.DOT_MATCHES_ALL).find(message ?: "")
            ?: return Triple(0, "", message ?: "")
        // Safe because the group is exactly three digits.
        val status = match.groupValues[1].toInt()
        val body = match.groupValues[2]
        // A body that is not a JSON object, including an empty one, gives (status, "", trimmed
        // body). For example, "HTTP 502: Bad gateway\n" gives (502, "", "Bad gateway").
        val json = try { JSONObject(body) } catch (_: Exception) { null }
            ?: return Triple(status, "", body.trim())
        // Takes the first non-empty of detail, message and error. For "HTTP 409:
        // {\"code\":\"dup\",\"error\":\"a\",\"message\":\"b\"}" the result is (409, "dup", "b"),
        // because message is checked before error.
        val text = listOf("detail", "message", "error").map { json.optString(it, "") }.firstOrNull { it.isNotEmpty() } ?: ""
        return Triple(status, json.optString("code", ""), text)
    }

    // ---------- transporte ----------

    private fun request(method: String, serverUrl: String, path: String, token: String, body: RequestBody? = null): Request {
        // The path is appended to serverUrl as-is. Every path in this object starts with "/", and
        // query strings are already built into it.
        val builder = Request.Builder().url(serverUrl + path)
        // Register, login and the nonce fetch pass "" here, so they go out without Authorization.
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        // OkHttp refuses a body on GET and requires one on POST/PUT. Bodiless POSTs such as logout
        // or invite reset therefore send "{}", while DELETE sends none.
        val sent = body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON_TYPE)
        return builder.method(method, sent).build()
    }

    /**
     * Used directly by the media and mini-app page calls, which need raw bytes rather than JSON.
     */
    private fun rawCall(req: Request): ByteArray {
        // `use` closes the response on every path, including the throw. IOException from `execute`
        // (DNS, timeout, TLS) propagates unchanged.
        http.newCall(req).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            // The body text becomes the exception message after "HTTP <code>: ", which is exactly
            // what `parseHttpError` parses back.
            if (!resp.isSuccessful) throw HttpFailure(resp.code, String(bytes, Charsets.UTF_8))
            return bytes
        }
    }

    /**
     * Shared by nearly every endpoint. A null body leaves the default choice to `request`.
     */
    private fun call(method: String, serverUrl: String, path: String, token: String, body: JSONObject? = null): JSONObject {
        val text = String(rawCall(request(method, serverUrl, path, token, body?.toString()?.toRequestBody(JSON_TYPE))), Charsets.UTF_8)
        // A blank 2xx reply becomes an empty object, so callers' `opt*` reads return defaults.
        // Non-blank text that is not a JSON object throws org.json's JSONException, a
        // RuntimeException, not an IOException.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * Form encoding in UTF-8 is applied to path segments and query values alike. For example, "a
     * b/c" becomes "a+b%2Fc", so "/" cannot split a path segment.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. For example,
     * [{…}, 5, {…}] yields two results.
     */
    private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it) }.map(transform)
    }

    /**
     * A missing array gives an empty list, and empty strings are dropped from it.
     */
    private fun stringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotEmpty() }

    /**
     * Shared by the three auth calls, which return (profile, session token, third). The third slot
     * is chosen by the caller: refresh_token for register, google_name for Google, and "" for
     * password login.
     */
    private fun session(json: JSONObject, third: String): Triple<UserProfile, String, String> {
        // Only a missing `user` object fails here. A missing token becomes "" without an error.
        val user = json.optJSONObject("user") ?: throw IOException("resposta sem usuário")
        return Triple(UserProfile.fromJson(user), json.optString("token", ""), third)
    }

    // ---------- contas e sessões ----------

    fun registerUserWithToken(
        serverUrl: String, phone: String, name: String, deviceInfo: String, permissions: Map<String, Boolean>,
        username: String, password: String, isPublicBusiness: Boolean, createSession: Boolean,
    ): Triple<UserProfile, String, String> {
        // Sent without a bearer token. Permissions go as a nested object under "permissions", and
        // platform is always "android".
        val body = JSONObject().put("phone", phone).put("name", name).put("device_info", deviceInfo)
            .put("platform", "android").put("permissions", JSONObject(permissions)).put("username", username)
            .put("password", password).put("is_public_business", isPublicBusiness).put("create_session", createSession)
        val json = call("POST", serverUrl, "/api/auth/register", "", body)
        return session(json, json.optString("refresh_token", ""))
    }

    /**
     * Sent without a bearer token. The third element of the result is `google_name` from the
     * reply, or "".
     */
    fun loginOrRegisterWithGoogleHttp(
        serverUrl: String, idToken: String, deviceInfo: String, allowRegister: Boolean, isPublicBusiness: Boolean,
    ): Triple<UserProfile, String, String> {
        val body = JSONObject().put("id_token", idToken).put("device_info", deviceInfo).put("platform", "android")
            .put("allow_register", allowRegister).put("is_public_business", isPublicBusiness)
        val json = call("POST", serverUrl, "/api/auth/google", "", body)
        return session(json, json.optString("google_name", ""))
    }

    /**
     * Sent without a bearer token. The third element of the result is always "".
     */
    fun loginWithPasswordHttp(serverUrl: String, login: String, password: String, deviceInfo: String): Triple<UserProfile, String, String> {
        val body = JSONObject().put("login", login).put("password", password).put("device_info", deviceInfo).put("platform", "android")
        return session(call("POST", serverUrl, "/api/auth/login", "", body), "")
    }

    /**
     * Unauthenticated. A reply without a nonce returns "" rather than throwing.
     */
    fun fetchGoogleAuthNonceHttp(serverUrl: String): String =
        call("GET", serverUrl, "/api/auth/google/nonce", "").optString("nonce", "")

    /**
     * Stricter than updateProfileHttp: besides a missing `user`, a profile whose id is empty also
     * throws.
     */
    fun fetchMyProfileStrict(serverUrl: String, authToken: String): UserProfile {
        val user = call("GET", serverUrl, "/api/me", authToken).optJSONObject("user")
        val profile = user?.let { UserProfile.fromJson(it) }
        // Raised as IOException, so callers handle it like a network failure.
        if (profile == null || profile.id.isEmpty()) throw IOException("perfil sem id")
        return profile
    }

    fun updateProfileHttp(
        serverUrl: String, userId: String, name: String?, statusText: String?, avatarColor: String?, bio: String?,
        avatarMediaId: String?, instagram: String?, tiktok: String?, youtube: String?, website: String?,
        permissions: Map<String, Boolean>?, authToken: String, strict: Boolean,
    ): UserProfile {
        // `strict` is always sent, even when false.
        val body = JSONObject().put("user_id", userId).put("strict", strict)
        // Null arguments are left out of the body, while empty strings are sent as "". Passing
        // null and passing "" therefore produce different requests.
        listOf("name" to name, "status_text" to statusText, "avatar_color" to avatarColor, "bio" to bio,
            "avatar_media_id" to avatarMediaId, "instagram" to instagram, "tiktok" to tiktok, "youtube" to youtube,
            "website" to website).forEach { (key, value) -> if (value != null) body.put(key, value) }
        // The key here is "permissions_granted", unlike "permissions" at registration.
        if (permissions != null) body.put("permissions_granted", JSONObject(permissions))
        val user = call("POST", serverUrl, "/api/me", authToken, body).optJSONObject("user") ?: throw IOException("resposta sem usuário")
        return UserProfile.fromJson(user)
    }

    fun changePasswordHttp(serverUrl: String, newPassword: String, proof: AccountSecurity.Proof, authToken: String): JSONObject {
        // Each Proof case maps to a type string: "senha", "google" or "primeira". FirstPassword is
        // an object and carries no value, so its JSON has no "value" key.
        val proofJson = when (proof) {
            is AccountSecurity.Proof.Password -> JSONObject().put("type", "senha").put("value", proof.value)
            is AccountSecurity.Proof.Google -> JSONObject().put("type", "google").put("value", proof.value)
            AccountSecurity.Proof.FirstPassword -> JSONObject().put("type", "primeira")
        }
        return call("POST", serverUrl, "/api/me/password", authToken, JSONObject().put("new_password", newPassword).put("proof", proofJson))
    }

    fun linkGoogleAccountHttp(serverUrl: String, idToken: String, currentPassword: String, authToken: String): JSONObject =
        call("POST", serverUrl, "/api/me/google", authToken, JSONObject().put("id_token", idToken).put("current_password", currentPassword))

    /** true quando a sessão morreu no servidor (2xx, ou 401: o token já não valia). */
    fun logoutDeviceSessionHttp(serverUrl: String, authToken: String): Boolean = try {
        call("POST", serverUrl, "/api/auth/logout", authToken)
        true
    } catch (e: HttpFailure) {
        // Any other HTTP status returns false. For example, a 500 means the server may still hold
        // the session.
        e.status == HttpURLConnection.HTTP_UNAUTHORIZED
    } catch (_: Exception) {
        // Transport errors and an unparseable 2xx reply also return false.
        false
    }

    /**
     * A reply without `devices` returns an empty list rather than failing.
     */
    fun fetchConnectedDevicesHttp(serverUrl: String, authToken: String): List<ConnectedDeviceInfo> =
        call("GET", serverUrl, "/api/devices", authToken).optJSONArray("devices").mapObjects {
            ConnectedDeviceInfo(it.optString("id", ""), it.optString("device_info", ""), it.optString("platform", ""),
                it.optLong("last_seen", 0L), it.optBoolean("is_current", false))
        }

    /**
     * The device id is encoded as a single path segment. DELETE is sent without a body.
     */
    fun disconnectDeviceHttp(serverUrl: String, deviceId: String, authToken: String) {
        call("DELETE", serverUrl, "/api/devices/" + enc(deviceId), authToken)
    }

    /**
     * The server's JSON reply is returned to the caller untouched.
     */
    fun approveDeviceLinkHttp(serverUrl: String, code: String, authToken: String): JSONObject =
        call("POST", serverUrl, "/api/devices/approve", authToken, JSONObject().put("code", code))

    fun registerPushTokenHttp(serverUrl: String, authToken: String, provider: String, token: String) {
        call("POST", serverUrl, "/api/push/register", authToken, JSONObject().put("provider", provider).put("token", token))
    }

    /**
     * The caller's payload is sent as-is with PUT. No fields are added here.
     */
    fun publishKeysHttp(serverUrl: String, payload: JSONObject, authToken: String) {
        call("PUT", serverUrl, "/api/keys", authToken, payload)
    }

    // ---------- contatos ----------

    fun addContactHttp(serverUrl: String, code: String = "", userId: String = "", trustMode: String = "trusted", unblock: Boolean = false): JSONObject {
        // The token comes from currentAuthToken, not from a parameter. trust_mode and unblock are
        // always sent.
        val body = JSONObject().put("trust_mode", trustMode).put("unblock", unblock)
        // code and user_id are each added only when non-empty. Both may be sent together, or
        // neither.
        if (code.isNotEmpty()) body.put("code", code)
        if (userId.isNotEmpty()) body.put("user_id", userId)
        return call("POST", serverUrl, "/api/contacts", currentAuthToken, body)
    }

    /**
     * A missing `contacts` array yields an empty list.
     */
    fun fetchContactsHttp(serverUrl: String, authToken: String): List<UserProfile> =
        call("GET", serverUrl, "/api/contacts", authToken).optJSONArray("contacts").mapObjects { UserProfile.fromJson(it) }

    fun updateContactLicenseHttp(serverUrl: String, peerId: String, mode: String, authToken: String) {
        // peerId is encoded into the path. Only "mode" goes in the body.
        call("POST", serverUrl, "/api/contacts/" + enc(peerId) + "/license", authToken, JSONObject().put("mode", mode))
    }

    /** Chaves públicas dos aparelhos do contato; lista vazia em qualquer falha. */
    fun fetchUserKeys(serverUrl: String, userId: String): List<CryptoManager.PeerDeviceKeyBundle> = try {
        // The request uses currentAuthToken.
        call("GET", serverUrl, "/api/users/" + enc(userId) + "/keys", currentAuthToken).optJSONArray("devices").mapObjects {
            // A device without signed_prekey is still listed, with id 0 and key and sig both "".
            val spk = it.optJSONObject("signed_prekey") ?: JSONObject()
            val identity = it.optString("identity_key", "")
            val key = spk.optString("key", "")
            val sig = spk.optString("sig", "")
            // The signature check result is stored in the bundle instead of filtering, so devices
            // that fail verification are still returned, flagged by the last field.
            CryptoManager.PeerDeviceKeyBundle(it.optString("device_id", ""), identity, spk.optInt("id", 0), key, sig,
                CryptoManager.verifySignedPrekey(identity, key, sig))
        }
    } catch (_: Exception) {
        // Also covers JSONException from a malformed reply, since it catches Exception.
        emptyList()
    }

    // ---------- mensagens ----------

    fun sendMessageHttp(
        serverUrl: String, senderId: String, receiverId: String, content: String, msgType: String = "text",
        mediaId: String = "", mediaData: String = "", replyTo: String = "", context: String = "", temp_id: String = "",
    ): ChatMessage {
        // temp_id is always sent, even when empty. The four optional fields below go only when
        // non-empty. Authorization comes from currentAuthToken.
        val body = JSONObject().put("sender_id", senderId).put("receiver_id", receiverId).put("content", content)
            .put("msg_type", msgType).put("temp_id", temp_id)
        if (mediaId.isNotEmpty()) body.put("media_id", mediaId)
        if (mediaData.isNotEmpty()) body.put("media_data", mediaData)
        if (replyTo.isNotEmpty()) body.put("reply_to", replyTo)
        if (context.isNotEmpty()) body.put("context", context)
        // A 2xx reply without a `message` object is turned into an IOException.
        val message = call("POST", serverUrl, "/api/messages", currentAuthToken, body).optJSONObject("message")
            ?: throw IOException("resposta sem mensagem")
        return ChatMessage.fromJson(message)
    }

    fun markMessagesReadHttp(serverUrl: String, myId: String, contactId: String) {
        // The token comes from currentAuthToken. Both ids go in the body.
        call("POST", serverUrl, "/api/messages/read", currentAuthToken, JSONObject().put("user_id", myId).put("contact_id", contactId))
    }

    /**
     * before and limit always appear in the query. With the defaults the query is
     * "before=0&limit=50"; what 0 means is up to the server.
     */
    fun fetchMessagesHttp(serverUrl: String, peerId: String, before: Long = 0, limit: Int = 50, authToken: String): List<ChatMessage> =
        call("GET", serverUrl, "/api/messages?peer_id=${enc(peerId)}&before=$before&limit=$limit", authToken)
            .optJSONArray("messages").mapObjects { ChatMessage.fromJson(it) }

    /**
     * Returns the raw reply. Interpreting `since` and the reply's fields is left to the caller.
     */
    fun syncHttp(serverUrl: String, since: Long, authToken: String): JSONObject =
        call("GET", serverUrl, "/api/sync?since=$since", authToken)

    /**
     * Returns the raw reply, or an empty object if the reply is blank.
     */
    fun fetchBadgeHttp(serverUrl: String, authToken: String): JSONObject =
        call("GET", serverUrl, "/api/badge", authToken)

    // ---------- mídia ----------

    fun uploadMediaHttp(serverUrl: String, file: File, mime: String, fileName: String, authToken: String): JSONObject =
        uploadMedia(serverUrl, file.asRequestBody(mediaType(mime)), fileName, authToken)

    /**
     * A blank mime falls back to octet-stream. A malformed non-blank one makes OkHttp's
     * toMediaType throw IllegalArgumentException.
     */
    private fun mediaType(mime: String) = mime.ifBlank { "application/octet-stream" }.toMediaType()

    /**
     * Both upload paths converge here, with a raw body instead of JSON.
     */
    private fun uploadMedia(serverUrl: String, body: RequestBody, fileName: String, authToken: String): JSONObject {
        // The file name goes in a header, URL-encoded, because OkHttp rejects non-ASCII header
        // values.
        val req = request("POST", serverUrl, "/api/media", authToken, body).newBuilder()
            .header("X-File-Name", enc(fileName)).build()
        // Parses the reply directly, without the blank check in `call`, so an empty 2xx reply
        // throws JSONException.
        return JSONObject(String(rawCall(req), Charsets.UTF_8))
    }

    /** Mídia de mensagem: sobe [file] cifrado (CryptoManager.encryptMediaBytes); devolve o id e [mediaData] com os campos da cifra. */
    fun uploadEncryptedMediaHttp(serverUrl: String, file: File, mime: String, fileName: String, authToken: String, mediaData: String = "{}"): Pair<String, String> {
        // The whole file is read into memory before encryption.
        val e = CryptoManager.encryptMediaBytes(file.readBytes())
        // The ciphertext is uploaded with the original mime type. A reply without "id" gives "".
        val id = uploadMedia(serverUrl, e.cipherBytes.toRequestBody(mediaType(mime)), fileName, authToken).optString("id")
        // The cipher fields are added to the parsed mediaData and replace any same-named keys. For
        // example, {"w":10} becomes {"w":10,"enc":"AES-256-GCM","key_b64":…,…}.
        return id to JSONObject(mediaData).put("enc", "AES-256-GCM").put("key_b64", e.keyB64).put("iv_b64", e.ivB64)
            .put("cipher_sha256", e.cipherSha256).put("plain_sha256", e.plainSha256).toString()
    }

    /**
     * Accepts three forms of reference, resolved in order below.
     */
    fun downloadMediaHttp(serverUrl: String, mediaIdOrPath: String, authToken: String): ByteArray {
        val path = when {
            // With serverUrl S, "S/api/media/7" becomes "/api/media/7", and the request then
            // rebuilds S + path.
            mediaIdOrPath.startsWith(serverUrl) -> mediaIdOrPath.removePrefix(serverUrl)
            // Any other value starting with "/" is used as a path on this server.
            mediaIdOrPath.startsWith("/") -> mediaIdOrPath
            else -> "/api/media/" + enc(mediaIdOrPath)
        }
        // Returns raw bytes. A non-2xx reply throws HttpFailure.
        return rawCall(request("GET", serverUrl, path, authToken))
    }

    // ---------- grupos ----------

    private fun group(json: JSONObject, myId: String): GroupProfile {
        // Shared by the calls that return one group. fetchGroupsHttp bypasses it, so its profiles
        // keep whatever notAdded fromJson sets.
        val obj = json.optJSONObject("group") ?: throw IOException("resposta sem grupo")
        // notAdded is replaced with the reply's top-level `not_added` list, or an empty list when
        // it is absent.
        return GroupProfile.fromJson(obj, myId).copy(notAdded = stringList(json.optJSONArray("not_added")))
    }

    fun createGroupHttp(
        serverUrl: String, name: String, description: String, avatarMediaId: String = "", sendMode: String = "all",
        allMembersAdmin: Boolean = false, members: List<String> = emptyList(), userId: String = "", clientRef: String = "",
    ): GroupProfile {
        // Every field is sent, including empty ones. userId goes in the body and is also passed to
        // fromJson as myId. Authorization comes from currentAuthToken.
        val body = JSONObject().put("user_id", userId).put("name", name).put("description", description)
            .put("avatar_media_id", avatarMediaId).put("send_mode", sendMode).put("all_members_admin", allMembersAdmin)
            .put("members", JSONArray(members)).put("client_ref", clientRef)
        val json = call("POST", serverUrl, "/api/groups", currentAuthToken, body)
        // alreadyCreated defaults to false when the reply lacks the flag.
        return group(json, userId).copy(alreadyCreated = json.optBoolean("already_created", false))
    }

    /** null em qualquer falha (grupo desconhecido, rede). */
    fun getGroupHttp(serverUrl: String, groupId: String, myId: String): GroupProfile? = try {
        // Uses currentAuthToken, with myId both in the query and passed to fromJson.
        group(call("GET", serverUrl, "/api/groups/${enc(groupId)}?user_id=${enc(myId)}", currentAuthToken), myId)
    } catch (_: Exception) {
        null
    }

    /**
     * A missing `groups` array gives an empty list. Errors propagate.
     */
    fun fetchGroupsHttp(serverUrl: String, myId: String, authToken: String): List<GroupProfile> =
        call("GET", serverUrl, "/api/groups", authToken).optJSONArray("groups").mapObjects { GroupProfile.fromJson(it, myId) }

    /** false em qualquer falha. */
    fun leaveGroupHttp(serverUrl: String, groupId: String, myId: String): Boolean = try {
        // Uses currentAuthToken.
        call("POST", serverUrl, "/api/groups/${enc(groupId)}/leave", currentAuthToken, JSONObject().put("user_id", myId))
        true
    } catch (_: Exception) {
        false
    }

    /**
     * The reply's `not_added` list is exposed through group().
     */
    fun addGroupMembersHttp(serverUrl: String, groupId: String, members: List<String>, myId: String, authToken: String): GroupProfile =
        group(call("POST", serverUrl, "/api/groups/${enc(groupId)}/members", authToken,
            JSONObject().put("user_id", myId).put("members", JSONArray(members))), myId)

    /**
     * Copies `fields` through a string round-trip, so adding user_id leaves the caller's object
     * unchanged. A user_id already in fields is overwritten.
     */
    fun updateGroupHttp(serverUrl: String, groupId: String, myId: String, fields: JSONObject, authToken: String): GroupProfile =
        group(call("POST", serverUrl, "/api/groups/${enc(groupId)}", authToken, JSONObject(fields.toString()).put("user_id", myId)), myId)

    /**
     * Both ids are encoded as separate path segments.
     */
    fun setGroupMemberRoleHttp(serverUrl: String, groupId: String, memberId: String, role: String, myId: String, authToken: String): GroupProfile =
        group(call("POST", serverUrl, "/api/groups/${enc(groupId)}/members/${enc(memberId)}", authToken,
            JSONObject().put("user_id", myId).put("role", role)), myId)

    /**
     * DELETE carries no body, so user_id travels in the query.
     */
    fun removeGroupMemberHttp(serverUrl: String, groupId: String, memberId: String, myId: String, authToken: String): GroupProfile =
        group(call("DELETE", serverUrl, "/api/groups/${enc(groupId)}/members/${enc(memberId)}?user_id=${enc(myId)}", authToken), myId)

    fun setGroupMuteHttp(serverUrl: String, groupId: String, muted: Boolean, mutedUntil: Long, authToken: String) {
        // muted and muted_until are always sent together.
        call("POST", serverUrl, "/api/groups/${enc(groupId)}/mute", authToken, JSONObject().put("muted", muted).put("muted_until", mutedUntil))
    }

    /**
     * Returns the raw reply.
     */
    fun getGroupInviteLinkHttp(serverUrl: String, groupId: String, authToken: String): JSONObject =
        call("GET", serverUrl, "/api/groups/${enc(groupId)}/invite", authToken)

    /**
     * POST without a body, so `request` sends "{}".
     */
    fun resetGroupInviteLinkHttp(serverUrl: String, groupId: String, authToken: String): JSONObject =
        call("POST", serverUrl, "/api/groups/${enc(groupId)}/invite/reset", authToken)

    // ---------- links ----------

    /** Com [strict], erro do servidor lança (para mostrar o detail); sem ele, qualquer falha dá null. */
    fun previewBusinessLinkHttp(serverUrl: String, link: String, authToken: String, strict: Boolean = false): JSONObject? = try {
        // Any exception counts as failure, including JSONException from a malformed reply.
        call("GET", serverUrl, "/api/links/preview?link=" + enc(link), authToken)
    } catch (e: Exception) {
        // Rethrows the original exception. An HttpFailure can then be passed to parseHttpError to
        // read the detail.
        if (strict) throw e
        null
    }

    /**
     * Returns the raw reply. allowUnblock is sent as a boolean, and the other fields as strings.
     */
    fun redeemBusinessLinkHttp(
        serverUrl: String, link: String, idempotencyKey: String, via: String, linkId: String, confirm: String,
        allowUnblock: Boolean, authToken: String,
    ): JSONObject = call("POST", serverUrl, "/api/links/redeem", authToken, JSONObject().put("link", link)
        .put("idempotency_key", idempotencyKey).put("via", via).put("link_id", linkId).put("confirm", confirm)
        .put("allow_unblock", allowUnblock))

    // ---------- mini apps ----------

    /** null quando o app não existe (404); outros erros lançam. */
    fun getMiniAppHttp(serverUrl: String, appId: String, authToken: String): JSONObject? = try {
        // The app id is encoded as one path segment.
        call("GET", serverUrl, "/api/miniapps/app/" + enc(appId), authToken)
    } catch (e: HttpFailure) {
        // Network IOExceptions are not HttpFailure, so they propagate too.
        if (e.status == HttpURLConnection.HTTP_NOT_FOUND) null else throw e
    }

    /**
     * Returns null on any failure, including 404 and network errors.
     */
    fun getMiniAppCatalogHttp(serverUrl: String, contactId: String, authToken: String): JSONObject? = try {
        call("GET", serverUrl, "/api/miniapps/catalog?owner_id=" + enc(contactId), authToken)
    } catch (_: Exception) {
        null
    }

    /**
     * A missing `apps` array gives an empty array. Errors propagate.
     */
    fun listMyMiniAppsHttp(serverUrl: String, authToken: String): JSONArray =
        call("GET", serverUrl, "/api/miniapps/mine", authToken).optJSONArray("apps") ?: JSONArray()

    /**
     * Returns null on any failure.
     */
    fun listMiniAppConsentsHttp(serverUrl: String, authToken: String): JSONObject? = try {
        call("GET", serverUrl, "/api/miniapps/consents", authToken)
    } catch (_: Exception) {
        null
    }

    /**
     * An empty versionSha still sends "version=". Any failure returns null.
     */
    fun getMiniAppConsentHttp(serverUrl: String, appId: String, versionSha: String, authToken: String): JSONObject? = try {
        call("GET", serverUrl, "/api/miniapps/app/${enc(appId)}/consent?version=" + enc(versionSha), authToken)
    } catch (_: Exception) {
        null
    }

    /**
     * The granted list goes under "scopes", and declined under its own key. expected_revision is
     * always sent.
     */
    fun putMiniAppConsentHttp(
        serverUrl: String, appId: String, granted: List<String>, declined: List<String>, expectedRevision: Int, authToken: String,
    ): JSONObject = call("PUT", serverUrl, "/api/miniapps/app/${enc(appId)}/consent", authToken, JSONObject()
        .put("scopes", JSONArray(granted)).put("declined", JSONArray(declined)).put("expected_revision", expectedRevision))

    fun revokeMiniAppConsentHttp(serverUrl: String, appId: String, authToken: String) {
        // DELETE without a body.
        call("DELETE", serverUrl, "/api/miniapps/app/${enc(appId)}/consent", authToken)
    }

    /** A página (HTML) da versão pedida do app; versão vazia = a atual. */
    fun getMiniAppPageHttp(serverUrl: String, appId: String, versionSha: String, authToken: String): String =
        String(rawCall(request("GET", serverUrl, "/api/miniapps/app/${enc(appId)}/page?version=" + enc(versionSha), authToken)), Charsets.UTF_8)

    /**
     * Every argument is sent, with payload nested as an object. userConfirmed is sent as a
     * boolean.
     */
    fun dispatchMiniAppActionHttp(
        serverUrl: String, appId: String, launchId: String, chatId: String, action: String, payload: JSONObject,
        idempotencyKey: String, userConfirmed: Boolean, authToken: String,
    ): JSONObject = call("POST", serverUrl, "/api/miniapps/app/${enc(appId)}/actions", authToken, JSONObject()
        .put("action", action).put("payload", payload).put("idempotency_key", idempotencyKey).put("launch_id", launchId)
        .put("chat_id", chatId).put("user_confirmed", userConfirmed))

    // ---------- chamadas ----------

    fun fetchCalls(serverUrl: String, userId: String, authToken: String): List<CallRecord> =
        call("GET", serverUrl, "/api/calls?user_id=" + enc(userId), authToken).optJSONArray("calls").mapObjects { CallRecord.fromJson(it) }

    /**
     * call_type is always "audio". The server reply is returned raw.
     */
    fun initiateCallHttp(serverUrl: String, callerId: String, calleeId: String, authToken: String): JSONObject =
        call("POST", serverUrl, "/api/calls", authToken, JSONObject().put("caller_id", callerId).put("callee_id", calleeId).put("call_type", "audio"))

    /**
     * The reply is returned raw.
     */
    fun acceptCallHttp(serverUrl: String, callId: String, userId: String, authToken: String): JSONObject =
        call("POST", serverUrl, "/api/calls/${enc(callId)}/accept", authToken, JSONObject().put("user_id", userId))

    fun endCallHttp(serverUrl: String, callId: String, userId: String, reason: String, authToken: String) {
        // Nothing from the reply is returned. Only a thrown exception signals failure.
        call("POST", serverUrl, "/api/calls/${enc(callId)}/end", authToken, JSONObject().put("user_id", userId).put("reason", reason))
    }
}
