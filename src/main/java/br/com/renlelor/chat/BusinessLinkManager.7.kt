package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast

object BusinessLinkManager {
    private data class GroupInviteConsent(
        val groupId: String,
        val linkId: String,
        val userId: String,
        val serverUrl: String,
        val link: String,
        val generation: Long,
    )

    data class DirectMiniAppTarget(
        val appId: String,
        val versionSha: String,
        val startParam: String
    )

    private fun onTrustedContactAddedWithHi(
        profile: UserProfile?,
        fallbackName: String,
        activity: Activity,
        onDone: (() -> Unit)?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long
    ) {
        // Results that arrive after the session changed are ignored
        if (!isSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        /**
         * A null profile or an empty name both fall back to fallbackName, so the toast never shows
         * a blank name.
         */
        val displayName = profile?.name?.ifEmpty { fallbackName } ?: fallbackName
        Toast.makeText(
            activity,
            "✅ $displayName adicionado como Confiável (✓) e Oi enviado!",
            Toast.LENGTH_SHORT
        ).show()
        onDone?.invoke()
        /**
         * The chat opens only when a profile with a non-empty id came back; otherwise the toast
         * and onDone still run, but no screen opens.
         */
        profile?.takeIf { it.id.isNotEmpty() }?.let {
            activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                putExtra("contact_id", it.id)
                putExtra("contact_name", it.name)
                // Contacts without a phone show their renlelor code in the phone slot instead.
                putExtra("contact_phone", it.phone.ifEmpty { it.renlelorCode })
                putExtra("contact_color", it.avatarColor)
                putExtra("contact_online", it.online)
                putExtra("contact_last_seen", it.lastSeen)
                putExtra("contact_renlelor_code", it.renlelorCode)
                putExtra("contact_bio", it.bio)
                putExtra("contact_avatar_url", it.avatarUrl)
                // The chat always opens in trusted mode here, whatever the profile says.
                putExtra("contact_is_trusted", true)
                putExtra("contact_trust_mode", "trusted")
            })
        }
    }

    private fun showContactDataChangedDialog(
        activity: Activity,
        targetName: String,
        kindLabel: String,
        myId: String,
        authTokenSnapshot: String,
        generation: Long,
        messageId: String,
        fallbackUserId: String,
        fallbackCode: String,
        unblock: Boolean,
        freshLinkId: String,
        freshConfirm: String,
        onDone: (() -> Unit)?
    ) {
        // No dialog appears if the user, token or generation changed while the lookup was running.
        if (!isSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        // Confirming redeems the same message again with the current link data. Cancelling leaves
        // the contact unadded and skips onDone.
        AlertDialog.Builder(activity)
            .setTitle("🔄 Dados do Contato Atualizados")
            .setMessage("Os dados de $targetName ($kindLabel) mudaram. Deseja confirmar a adição com os dados atuais?")
            .setPositiveButton("Confirmar e Adicionar") { _, _ -> redeemContactCardMessage(activity, messageId, targetName, fallbackUserId, fallbackCode, unblock, freshLinkId, freshConfirm, onDone) }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun showBlockedContactDialog(
        activity: Activity,
        blockedName: String?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long,
        messageId: String,
        fallbackName: String,
        fallbackUserId: String,
        fallbackCode: String,
        freshLinkId: String,
        freshConfirm: String,
        onDone: (() -> Unit)?
    ) {
        if (!isSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        // Confirming always redeems with unblock set to true, using the fresh link id and confirm
        // values. Cancelling only closes the dialog, and onDone is not called.
        AlertDialog.Builder(activity)
            .setTitle("🚫 Contato Bloqueado")
            .setMessage(PerguntaDoBloqueio.texto(blockedName))
            .setPositiveButton("Desbloquear e dar Oi") { _, _ -> redeemContactCardMessage(activity, messageId, fallbackName, fallbackUserId, fallbackCode, true, freshLinkId, freshConfirm, onDone) }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * Same flow as onTrustedContactAddedWithHi; only the toast text leaves out the greeting.
     */
    private fun onTrustedContactAdded(
        profile: UserProfile?,
        fallbackName: String,
        activity: Activity,
        onDone: (() -> Unit)?,
        myId: String,
        authTokenSnapshot: String,
        generation: Long
    ) {
        if (!isSessionStillValid(activity, myId, authTokenSnapshot, generation)) return
        val displayName = profile?.name?.ifEmpty { fallbackName } ?: fallbackName
        Toast.makeText(
            activity,
            "✅ $displayName adicionado como Confiável (✓)!",
            Toast.LENGTH_SHORT
        ).show()
        onDone?.invoke()
        profile?.takeIf { it.id.isNotEmpty() }?.let {
            activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
                putExtra("contact_id", it.id)
                putExtra("contact_name", it.name)
                putExtra("contact_phone", it.phone.ifEmpty { it.renlelorCode })
                putExtra("contact_color", it.avatarColor)
                putExtra("contact_online", it.online)
                putExtra("contact_last_seen", it.lastSeen)
                putExtra("contact_renlelor_code", it.renlelorCode)
                putExtra("contact_bio", it.bio)
                putExtra("contact_avatar_url", it.avatarUrl)
                putExtra("contact_is_trusted", true)
                putExtra("contact_trust_mode", "trusted")
            })
        }
    }
}
