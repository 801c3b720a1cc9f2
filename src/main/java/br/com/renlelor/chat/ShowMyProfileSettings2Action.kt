package br.com.renlelor.chat

import android.app.Activity

internal class ShowMyProfileSettings2Action(
    private val activity: Activity,
    private val onSaved: () -> kotlin.Unit,
) : Function0<kotlin.Unit> {
    /**
     * Differs from the 3 variant only in the value 2 passed here.
     */
    override fun invoke() {
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 2, onSaved)
    }
}
