package br.com.renlelor.chat

import android.app.Activity

internal class ShowMyProfileSettings3Action(
    private val activity: Activity,
    private val onSaved: () -> kotlin.Unit,
) : Function0<kotlin.Unit> {
    /**
     * Differs from the 2 variant only in the value 3 passed here.
     */
    override fun invoke() {
        ProfileAndContactsHelper.showMyProfileSettingsDialog(activity, 3, onSaved)
    }
}
