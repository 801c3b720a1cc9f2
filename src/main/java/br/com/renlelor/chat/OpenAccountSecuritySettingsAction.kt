package br.com.renlelor.chat

import android.app.Activity

internal class OpenAccountSecuritySettingsAction(
    private val activity: Activity,
    private val onSaved: () -> kotlin.Unit,
) : Function0<kotlin.Unit> {
    /**
     * Opens the account and security section; differs from the permissions action only in the
     * value 2 passed here.
     */
    override fun invoke() {
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 2, onSaved)
    }
}
