package br.com.renlelor.chat

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object BusinessLinkManager {

    private val redeemingInFlight = AtomicBoolean(false)

    private fun redeemPendingLink(
        expectedLink: String,
        serverUrl: String,
        authTokenSnapshot: String,
        myId: String,
        activity: Activity,
        generation: Long,
        forceConsent: Boolean,
        approvedConsent: GroupInviteConsent?,
        expectedLinkId: String,
        expectedConfirm: String,
        idempKey: String,
        expectedVia: String,
        unblockConfirmed: Boolean,
        onResult: ((UserProfile?, String?) -> Unit)?
    ) {
        var isGroupInvite = false
        var reopenStaleGroupInvite = false
        try {
            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            val target = parseMiniAppDirectLink(expectedLink)
            if (target != null) {
                val response = NetworkClient.getMiniAppHttp(serverUrl, target.appId, authTokenSnapshot)
                    ?: throw RuntimeException("HTTP 404: Mini App não encontrado")
                if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
                val app = response.optJSONObject("app") ?: response
                val ownerJson = response.optJSONObject("owner")
                val appId = app.optString("app_id", app.optString("id", target.appId))
                val appTitle = app.optString("name", app.optString("title", "Mini App"))
                val owner = ownerJson?.let { UserProfile.fromJson(it) }
                if (owner != null && owner.id.isNotEmpty() && owner.id != myId) {
                    try {
                        NetworkClient.addContactHttp(serverUrl, userId = owner.id, trustMode = "trusted")
                    } catch (ignored: Throwable) {
                    }
                }
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    if (Prefs.getUserId(activity) != myId) return@runOnUiThread
                    if (generation > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != generation) {
                        return@runOnUiThread
                    }
                    if (owner != null && owner.id.isNotEmpty()) {
                        // Open the owner's chat and launch the mini app from there.
                        val intent = Intent(activity, ChatActivity::class.java)
                        intent.putExtra("contact_id", owner.id)
                        intent.putExtra("contact_name", owner.name)
                        intent.putExtra("contact_phone", owner.phone.ifEmpty { owner.renlelorCode })
                        intent.putExtra("contact_color", owner.avatarColor)
                        intent.putExtra("contact_online", owner.online)
                        intent.putExtra("contact_last_seen", owner.lastSeen)
                        intent.putExtra("contact_renlelor_code", owner.renlelorCode)
                        intent.putExtra("contact_bio", owner.bio)
                        intent.putExtra("contact_avatar_url", owner.avatarUrl)
                        intent.putExtra("contact_is_trusted", true)
                        intent.putExtra("contact_trust_mode", "trusted")
                        intent.putExtra("launch_miniapp_id", appId)
                        intent.putExtra("launch_miniapp_title", appTitle)
                        intent.putExtra("launch_miniapp_start_param", target.startParam)
                        activity.startActivity(intent)
                    } else {
                        MiniAppHostDialog(
                            activity,
                            appId,
                            title = appTitle,
                            versionSha = target.versionSha,
                            startParam = target.startParam,
                            source = "other"
                        ).show()
                    }
                    onResult?.invoke(owner, null)
                }
                return
            }

            val preview = NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot, true)
                ?: throw IllegalStateException("Não foi possível verificar o convite. Tente novamente.")
            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            isGroupInvite = preview.optString("kind") == "group_invite"
            if (isGroupInvite) {
                checkGroupInviteStatus(preview)
                val groupId = preview.optJSONObject("group")?.optString("id") ?: ""
                val previewLinkId = preview.optString("link_id").trim()
                check(groupId.isNotEmpty() && previewLinkId.isNotEmpty()) {
                    "O servidor não identificou o grupo e o convite."
                }
                val consentKey = GroupInviteConsent(groupId, previewLinkId, myId, serverUrl, expectedLink, generation)
                // Joining needs explicit consent for this exact invite, unless the user is already a member.
                if (!(preview.optBoolean("already_member") && !forceConsent) && approvedConsent != consentKey) {
                    redeemingInFlight.set(false)
                    activity.runOnUiThread {
                        showGroupInviteConsent(
                            activity, preview, myId, serverUrl, generation, expectedLink,
                            unblockConfirmed, expectedLinkId, expectedConfirm, onResult
                        )
                    }
                    return
                }
            }

            val linkId = if (isGroupInvite) {
                approvedConsent?.linkId ?: preview.optString("link_id").trim()
            } else {
                expectedLinkId.trim().ifEmpty { preview.optString("link_id", "").trim() }
            }
            val confirm = expectedConfirm.trim().ifEmpty { preview.optString("confirm", "")?.trim() ?: "" }

            val result = try {
                NetworkClient.redeemBusinessLinkHttp(
                    serverUrl, expectedLink, idempKey, expectedVia, linkId, confirm,
                    unblockConfirmed, authTokenSnapshot
                )
            } catch (redeemError: Exception) {
                // The link may carry a plain contact code; add that contact directly instead.
                val status = NetworkClient.parseHttpError(redeemError.message).first
                val codeMatch = Regex("(ZBX-(?:AI-)?[A-Z0-9-]{4,32})", RegexOption.IGNORE_CASE).find(expectedLink)
                if (status != 404 || codeMatch == null) throw redeemError
                val code = codeMatch.groupValues[1].uppercase(Locale.ROOT)
                val added = NetworkClient.addContactHttp(
                    serverUrl, code, trustMode = "trusted", unblock = unblockConfirmed
                )
                val user = added.optJSONObject("user") ?: added.optJSONObject("contact")
                val userId = user?.optString("id", "") ?: ""
                val greeting = if (userId.isNotEmpty() && userId != myId) {
                    try {
                        NetworkClient.sendMessageHttp(serverUrl, myId, userId, "Oi! 👋", "text")
                    } catch (ignored: Exception) {
                        null
                    }
                } else {
                    null
                }
                val fallback = JSONObject()
                if (user != null) fallback.put("user", user)
                if (greeting != null) {
                    val messageJson = JSONObject()
                    messageJson.put("id", greeting.id)
                    messageJson.put("sender_id", greeting.senderId)
                    messageJson.put("receiver_id", greeting.receiverId)
                    messageJson.put("content", greeting.content)
                    messageJson.put("msg_type", greeting.msgType)
                    messageJson.put("created_at", greeting.createdAt)
                    fallback.put("message", messageJson)
                }
                fallback
            }

            if (!isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) return
            val group = result.optJSONObject("group")
            val groupIdFromGroup = group?.optString("id", "")
            val resultGroupId = result.optString("group_id", groupIdFromGroup ?: "").trim()
            if (result.optString("kind") == "group_invite" || group != null || resultGroupId.isNotEmpty()) {
                val groupProfile = if (group != null) {
                    GroupProfile.fromJson(group, myId)
                } else {
                    NetworkClient.getGroupHttp(serverUrl, resultGroupId, myId)
                        ?: throw IllegalStateException("Não foi possível confirmar a entrada no grupo. Tente abrir o convite novamente.")
                }
                LocalMessageStore.clearConversationCutoff(activity, myId, groupProfile.id)
                Prefs.setChatMuted(activity, myId, groupProfile.id, groupProfile.muted, groupProfile.mutedUntil)
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                EventBus.postUserUpdated()
                activity.runOnUiThread { openJoinedGroup(activity, myId, generation, groupProfile, onResult) }
                return
            }

            val peerJson = result.optJSONObject("business")
                ?: result.optJSONObject("user")
                ?: result.optJSONObject("target")
            val messageJson = result.optJSONObject("message")
            val peer = peerJson?.let { UserProfile.fromJson(it) }
            val message = messageJson?.let { ChatMessage.fromJson(it) }
                ?.takeIf { it.senderId == myId || it.receiverId == myId }
            if (peer != null && peer.id.isNotEmpty()) {
                LocalMessageStore.clearConversationCutoff(activity, myId, peer.id)
            }
            if (message != null && message.id.isNotEmpty()) {
                val hadMessage = try {
                    LocalMessageStore.hasMessage(activity, myId, message.id)
                } catch (ignored: Throwable) {
                    false
                }
                val saved = try {
                    LocalMessageStore.saveMessage(activity, myId, message)
                } catch (ignored: Throwable) {
                    false
                }
                val hasMessage = try {
                    LocalMessageStore.hasMessage(activity, myId, message.id)
                } catch (ignored: Throwable) {
                    false
                }
                if ((!saved || !hasMessage) && !hadMessage) {
                    Log.w(
                        "NuvoBizLink",
                        "LocalMessageStore failed to persist redeemed message; keeping pending link for retry"
                    )
                    return
                }
            }
            Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
            if (peer != null && peer.id.isNotEmpty()) {
                Prefs.setDecidedFirstMessageTrust(activity, myId, peer.id, true)
            }
            activity.runOnUiThread {
                openRedeemedContact(activity, myId, generation, expectedLink, peer, onResult, message)
            }
        } catch (e: Exception) {
            Log.w("NuvoBizLink", "redeemBusinessLinkHttp error: " + e.message)
            val (status, errorCode, errorMessage) = NetworkClient.parseHttpError(e.message)
            if (status == 409 && errorCode == "preview_stale" && isGroupInvite &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                reopenStaleGroupInvite = true
            } else if (status == 409 && errorCode == "preview_stale" &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                // The preview changed since it was shown; ask again with fresh data.
                val freshPreview = try {
                    NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot)
                } catch (ignored: Exception) {
                    null
                }
                val freshLinkId = freshPreview?.optString("link_id", "")?.trim() ?: ""
                val freshConfirm = freshPreview?.optString("confirm", "")?.trim() ?: ""
                val previewTarget = freshPreview?.optJSONObject("target")
                    ?: freshPreview?.optJSONObject("user")
                    ?: freshPreview?.optJSONObject("business")
                val name = previewTarget?.optString("name", "")
                    ?.ifEmpty { freshPreview?.optString("name", "Contato") ?: "Contato" }
                    ?: "Contato"
                val kindLabel = if (previewTarget?.optBoolean("is_public_business", false) == true ||
                    freshPreview?.optString("kind", "") == "business"
                ) {
                    "Empresa (Confiável ✓ mútuo)"
                } else {
                    "Contato / Bot"
                }
                activity.runOnUiThread {
                    showContactConsent(
                        activity, name, kindLabel, myId, serverUrl, generation, expectedLink,
                        unblockConfirmed, freshLinkId, freshConfirm, onResult
                    )
                }
            } else if (status == 409 && errorCode == "blocked_by_you" && unblockConfirmed &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    if (Prefs.getUserId(activity) != myId) return@runOnUiThread
                    if (generation > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != generation) {
                        return@runOnUiThread
                    }
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(
                            activity,
                            "Você bloqueou este contato. Desbloqueie no perfil dele.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else if (status == 409 && errorCode == "blocked_by_you" &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                val freshPreview = try {
                    NetworkClient.previewBusinessLinkHttp(serverUrl, expectedLink, authTokenSnapshot)
                } catch (ignored: Exception) {
                    null
                }
                val freshLinkId = freshPreview?.optString("link_id", "")?.trim()?.ifEmpty { expectedLinkId }
                    ?: expectedLinkId
                val freshConfirm = freshPreview?.optString("confirm", "")?.trim()?.ifEmpty { expectedConfirm }
                    ?: expectedConfirm
                val previewTarget = freshPreview?.optJSONObject("target")
                    ?: freshPreview?.optJSONObject("user")
                    ?: freshPreview?.optJSONObject("business")
                val targetId = previewTarget?.optString("id", "")?.trim() ?: ""
                val displayName = PerguntaDoBloqueio.nome(
                    if (targetId.isEmpty()) null else Prefs.getContactCustomName(activity, myId, targetId),
                    previewTarget?.optString("name", "")
                )
                activity.runOnUiThread {
                    showUnblockPrompt(
                        activity, displayName, myId, serverUrl, generation, expectedLink,
                        freshLinkId, freshConfirm, onResult
                    )
                }
            } else if (status == 429 && isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) {
                activity.runOnUiThread {
                    showRateLimited(activity, errorMessage, myId, serverUrl, generation, expectedLink)
                }
            } else if (isTerminalRedeemError(e.message) &&
                isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)
            ) {
                Prefs.clearPendingBusinessLink(activity, expectedLink, generation, myId)
                activity.runOnUiThread {
                    showTerminalRedeemError(activity, myId, generation, expectedLink, errorMessage, errorCode)
                }
            } else if (isStillCurrentIntent(activity, myId, serverUrl, generation, expectedLink)) {
                activity.runOnUiThread {
                    showRedeemFailed(activity, errorMessage, myId, serverUrl, generation, expectedLink)
                }
            }
        } finally {
            redeemingInFlight.set(false)
            if (reopenStaleGroupInvite) {
                activity.runOnUiThread {
                    retryStaleGroupInvite(
                        activity, unblockConfirmed, onResult, expectedLink, generation, myId, serverUrl
                    )
                }
            }
            val currentUserId = Prefs.getUserId(activity) ?: ""
            val pending = Prefs.getPendingBusinessLink(activity)
            // Another link is pending for this user; process it next.
            if (currentUserId.isNotEmpty() && pending != null &&
                (pending.targetUserId.isEmpty() || pending.targetUserId == currentUserId) &&
                (pending.generation != generation || pending.link != expectedLink)
            ) {
                activity.runOnUiThread {
                    processPendingBusinessLinkIfAny(activity, onResult = onResult)
                }
            }
        }
    }
}
