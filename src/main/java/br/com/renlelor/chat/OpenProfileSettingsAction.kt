package br.com.renlelor.chat

import android.app.Activity

/** Abre as configurações do perfil na seção Perfil (modo 0). */
class OpenProfileSettingsAction(
    private val activity: Activity,
    private val onSaved: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is the same as the social links action except for the mode argument.
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 0, onSaved)
    }
}
