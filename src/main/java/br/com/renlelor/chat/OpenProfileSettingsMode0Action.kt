package br.com.renlelor.chat

import android.app.Activity

/** Abre as configurações do perfil no modo 0. */
class OpenProfileSettingsMode0Action(
    private val activity: Activity,
    private val onSaved: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is the same as the mode 1 action except for the mode argument.
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0, onSaved)
    }
}
