package br.com.renlelor.chat

import android.app.Activity

internal class OpenPermissionsSettingsAction(
    private val activity: Activity,
    private val onSaved: () -> kotlin.Unit,
) : Function0<kotlin.Unit> {
    /**
     * Opens the permissions section; differs from the account and security action only in the
     * value 3 passed here.
     */
    override fun invoke() {
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 3, onSaved)
    }
}
