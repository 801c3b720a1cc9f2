/*
 * Opens the connected-devices dialog, handing it an action that reopens the WhatsApp settings menu
 * with the same activity and onSaved callback.
 */
package br.com.renlelor.chat

import android.app.Activity

internal class ShowConnectedDevicesDialogAction(
    private val activity: Activity,
    private val onSaved: () -> kotlin.Unit,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        ProfileAndContactsHelper.showConnectedDevicesDialog(
            activity,
            ReopenWhatsAppSettingsDialog(activity = activity, onSaved = onSaved),
        )
    }
}
