package br.com.renlelor.chat

import android.app.Activity

/** Abre as configurações do perfil na seção Redes sociais (modo 1). */
class OpenSocialLinksSettingsAction(
    private val activity: Activity,
    private val onSaved: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is the same as the profile action except for the mode argument.
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 1, onSaved)
    }
}
