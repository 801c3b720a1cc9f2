package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

object BusinessLinkManager {
    /**
     * Holds at most one group invite dialog, so a new preview replaces the old one.
     */
    private var groupInviteDialog: AlertDialog? = null

    private fun openGroupChat(activity: Activity, myId: String, linkGen: Long, grp: GroupProfile, onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // Drop the result if another account signed in since the request started; a linkGen of 0
        // skips only the generation check below.
        if (Prefs.getUserId(activity) != myId) return
        // A newer business link superseded this one, so opening its chat would be stale.
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        Toast.makeText(activity, "✅ Grupo ${grp.name} aberto!", Toast.LENGTH_SHORT).show()
        activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
            putExtra("is_group", true)
            putExtra("group_id", grp.id)
            putExtra("contact_id", grp.id)
            putExtra("contact_name", grp.name)
            putExtra("contact_color", grp.avatarColor)
            putExtra("contact_avatar_url", grp.avatarUrl)
        })
        // Group chats report no contact or message to the caller.
        onComplete?.invoke(null, null)
    }

    private fun openContactChat(
        activity: Activity,
        myId: String,
        linkGen: Long,
        originalLink: String,
        contact: UserProfile?,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?,
        msg: ChatMessage?
    ) {
        if (Prefs.getUserId(activity) != myId) return
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        val pendingContact = Prefs.getPendingBusinessLink(activity)
        // With no pending link stored this check passes; with one, both generation and link text
        // must match this request.
        if (pendingContact != null && (pendingContact.generation != linkGen || pendingContact.link != originalLink)) return
        // A null contact or one with an empty id opens no chat, yet onComplete below still
        // receives the contact and message.
        contact?.let { matched ->
            if (matched.id.isNotEmpty()) {
                Toast.makeText(activity, "✅ Conectado com ${matched.name} (Confiável ✓)!", Toast.LENGTH_SHORT).show()
                activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                    putExtra("contact_id", matched.id)
                    putExtra("contact_name", matched.name)
                    // An empty phone falls back to the renlelor code, so the extra always holds one
                    // of the two.
                    putExtra("contact_phone", matched.phone.ifEmpty { matched.renlelorCode })
                    putExtra("contact_color", matched.avatarColor)
                    putExtra("contact_online", matched.online)
                    putExtra("contact_last_seen", matched.lastSeen)
                    putExtra("contact_renlelor_code", matched.renlelorCode)
                    putExtra("contact_bio", matched.bio)
                    putExtra("contact_avatar_url", matched.avatarUrl)
                    putExtra("contact_instagram", matched.instagram)
                    putExtra("contact_tiktok", matched.tiktok)
                    putExtra("contact_youtube", matched.youtube)
                    putExtra("contact_website", matched.website)
                    // Trust is set unconditionally for contacts reached through this path.
                    putExtra("contact_is_trusted", true)
                    putExtra("contact_trust_mode", "trusted")
                })
            }
        }
        onComplete?.invoke(contact, msg)
    }

    private fun showInviteChangedDialog(
        activity: Activity,
        name: String,
        handle: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        auto: Boolean,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // A dialog is shown only on a live activity and only while this link is still the current
        // intent for this user and server.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        AlertDialog.Builder(activity)
            .setTitle("🔄 Dados do Convite Atualizados")
            .setMessage("Os dados de $name ($handle) mudaram desde a pré-visualização anterior.\n\nDeseja confirmar e conectar com os dados atuais?")
            .setPositiveButton("Confirmar e dar Oi") { _, _ ->
                processPendingBusinessLinkIfAny(activity, auto, linkId, confirmCode, originalLink, linkGen, onComplete)
            }
            .setNegativeButton("Cancelar") { _, _ ->
                Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
            }
            .show()
    }

    private fun showBlockedContactDialog(
        activity: Activity,
        name: String?,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        AlertDialog.Builder(activity)
            .setTitle("🚫 Contato Bloqueado")
            .setMessage(PerguntaDoBloqueio.texto(name))
            .setPositiveButton("Desbloquear e dar Oi") { _, _ ->
                processPendingBusinessLinkIfAny(activity, true, linkId, confirmCode, originalLink, linkGen, onComplete)
            }
            .setNegativeButton("Cancelar") { _, _ ->
                Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
            }
            .show()
    }

    private fun showRateLimitMessage(
        activity: Activity,
        message: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        Toast.makeText(
            activity,
            message.ifEmpty { "Muitas solicitações agora. Tente novamente em instantes." },
            Toast.LENGTH_LONG
        ).show()
    }

    private fun showLinkError(
        activity: Activity,
        myId: String,
        linkGen: Long,
        originalLink: String,
        message: String,
        error: String
    ) {
        var safeMessage = message
        if (Prefs.getUserId(activity) != myId) return
        if (linkGen > 0L && Prefs.getLatestBusinessLinkGeneration(activity) != linkGen) return
        val pending = Prefs.getPendingBusinessLink(activity)
        if (pending != null && (pending.generation != linkGen || pending.link != originalLink)) return
        // A message starting with "{" looks like a raw JSON body, so it is swapped for the generic
        // expiry text, as is an empty one.
        if (safeMessage.isEmpty() || safeMessage.startsWith("{")) safeMessage = "Este link expirou ou não está mais disponível."
        // Only "removed_by_admin" gets a dialog, which needs a live activity; every other error is
        // a toast.
        if (error == "removed_by_admin") {
            if (!activity.isFinishing && !activity.isDestroyed) {
                AlertDialog.Builder(activity)
                    .setTitle("Não é possível entrar neste grupo")
                    .setMessage(safeMessage)
                    .setPositiveButton("Entendi", null)
                    .show()
            }
        } else {
            Toast.makeText(activity, safeMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun showOpenInviteError(
        activity: Activity,
        message: String,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        Toast.makeText(
            activity,
            message.ifEmpty { "Não foi possível abrir o convite. Tente novamente." },
            Toast.LENGTH_LONG
        ).show()
    }

    private fun reprocessPendingLink(
        activity: Activity,
        auto: Boolean,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?,
        originalLink: String,
        linkGen: Long,
        myId: String,
        serverUrl: String
    ) {
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) return
        // Runs again with an empty linkId and confirmCode and no group consent.
        processPendingLink(activity, auto, "", "", onComplete, null, true, originalLink, linkGen)
    }

    private fun showGroupInvitePreview(
        activity: Activity,
        preview: JSONObject,
        myId: String,
        serverUrl: String,
        linkGen: Long,
        originalLink: String,
        auto: Boolean,
        linkId: String,
        confirmCode: String,
        onComplete: ((UserProfile?, ChatMessage?) -> Unit)?
    ) {
        // Skip when the activity is gone or the link is no longer the current one.
        if (activity.isFinishing || activity.isDestroyed || !isStillCurrentIntent(
                activity, myId, serverUrl, linkGen, originalLink
            )
        ) return
        // Dismiss any existing dialog before showing a new one.
        groupInviteDialog?.dismiss()
        // The group object, its id and link_id are required and throw JSONException if absent; the
        // name, the inviter and member_count fall back to defaults.
        val group = preview.getJSONObject("group")
        val groupId = group.getString("id")
        // The link id from the server, not the caller's linkId, goes into the consent.
        val efetivoLinkId = preview.getString("link_id")
        val groupName = group.optString("name", "Grupo")
        val invitedBy = preview.optJSONObject("invited_by")
        val inviterName = invitedBy?.optString("name").orEmpty()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(groupName)
            .setMessage(
                "${group.optInt("member_count")} participantes" +
                        (if (inviterName.isNotBlank()) " · Convite de $inviterName" else "") +
                        "\n\nDeseja entrar neste grupo?"
            )
            .setPositiveButton("Entrar no grupo") { _, _ ->
                // Re-process the link with the group consent attached, if it is still current.
                if (isStillCurrentIntent(activity, myId, serverUrl, linkGen, originalLink)) {
                    // Resends the original linkId and confirmCode with the consent, tied to the
                    // same user, server, link and generation.
                    processPendingLink(
                        activity, auto,
                        linkId, confirmCode, onComplete,
                        GroupInviteConsent(groupId, efetivoLinkId, myId, serverUrl, originalLink, linkGen),
                        expectedLink = originalLink,
                        generation = linkGen
                    )
                }
            }
            .setNegativeButton("Agora não") { _, _ ->
                declinePendingLink(activity, originalLink, linkGen, myId)
            }
            .setOnCancelListener { onGroupInviteCancelled(activity, originalLink, linkGen, myId, it) }
            .create()
        groupInviteDialog = dialog
        // The dismiss listener may run after a newer dialog has been stored, so it clears the
        // field only while it still holds this dialog.
        dialog.setOnDismissListener { if (groupInviteDialog === dialog) groupInviteDialog = null }
        dialog.show()
    }

    private fun declinePendingLink(activity: Activity, originalLink: String, linkGen: Long, myId: String) {
        Prefs.clearPendingBusinessLink(activity, originalLink, linkGen, myId)
    }
}
