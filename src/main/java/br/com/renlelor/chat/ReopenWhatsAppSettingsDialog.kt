package br.com.renlelor.chat

import android.app.Activity

/** Reabre o menu de configurações do WhatsApp ao voltar de um diálogo filho. */
internal class ReopenWhatsAppSettingsDialog(
    private val activity: Activity,
    private val onSaved: () -> Unit,
) : Function0<kotlin.Unit> {
    /**
     * Passes the same onSaved through, so a save made after reopening still reaches the original
     * caller.
     */
    override fun invoke() {
        ProfileAndContactsHelper.showWhatsAppSettingsMenuDialog(activity = activity, onSaved = onSaved)
    }
}
