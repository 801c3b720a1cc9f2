package br.com.renlelor.chat

import android.app.Activity

/** Abre as configurações do perfil no modo 1. */
class OpenProfileSettingsMode1Action(
    private val activity: Activity,
    private val onSaved: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is the same as the mode 0 action except for the mode argument.
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 1, onSaved)
    }
}
