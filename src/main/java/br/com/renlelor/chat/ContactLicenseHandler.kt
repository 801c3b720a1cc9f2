/*
 * Changes a contact's license mode on a background thread and makes sure the result only applies
 * to the account and contact that were current when the dialog opened. The constructor records the
 * user id, token, account-switch generation and peer id. changeLicense then compares the live
 * values with that record, under a lock on Prefs, at four points: before starting the thread,
 * before the HTTP call, before saving trust, and on the UI thread before showing the result. On
 * success it records the first-message trust decision, shows a toast, dismisses the dialog and
 * calls onUpdated. On an exception it shows an error toast only if the same check still passes.
 */
package br.com.renlelor.chat

import android.widget.Toast

class ContactLicenseHandler internal constructor(
    private val activity: android.app.Activity,
    private val contact: br.com.renlelor.chat.UserProfile,
    private val serverUrl: kotlin.String,
    private val dialog: android.app.AlertDialog,
    private val onUpdated: kotlin.Function0<kotlin.Unit>,
) {
    /** Snapshot da conta dona do dialog. */
    val dialogUid: String = Prefs.getUserId(activity).orEmpty().trim()
    val dialogTok: String = Prefs.getAuthToken(activity).trim()
    /**
     * The generation is read under the same Prefs lock that every later check takes, so it matches
     * the uid and token read in the same state.
     */
    val dialogGen: Long = synchronized(Prefs) { Prefs.accountSwitchGeneration }
    val dialogPeerId: String = contact.id

    fun changeLicense(newMode: String) {
        // If any snapshot value is empty, nothing can be sent. For example, a signed-out account
        // with no token exits here, before any thread starts.
        if (dialogUid.isEmpty() || dialogTok.isEmpty() || dialogPeerId.isEmpty()) return
        // The check passes only while the activity is alive and uid, token, generation and contact
        // id all still equal the snapshot.
        val canStart: Boolean = synchronized(Prefs) {
            if (activity.isFinishing || activity.isDestroyed) {
                false
            } else {
                val u: String = Prefs.getUserId(activity).orEmpty().trim()
                u == dialogUid && Prefs.getAuthToken(activity).trim() == dialogTok &&
                        Prefs.accountSwitchGeneration == dialogGen && contact.id == dialogPeerId
            }
        }
        if (!canStart) return
        Thread {
            try {
                // Reconfere a identidade da conta sob synchronized(Prefs): se uid, token,
                // geração ou contato mudaram desde a abertura do dialog, cancela.
                val canHttp: Boolean = synchronized(Prefs) {
                    if (activity.isFinishing || activity.isDestroyed) {
                        false
                    } else {
                        val u: String = Prefs.getUserId(activity).orEmpty().trim()
                        u == dialogUid && Prefs.getAuthToken(activity).trim() == dialogTok &&
                                Prefs.accountSwitchGeneration == dialogGen && contact.id == dialogPeerId
                    }
                }
                if (!canHttp) return@Thread
                // The snapshot token is sent, not a fresh read, so the request is made as the
                // account that owns the dialog.
                NetworkClient.updateContactLicenseHttp(serverUrl, dialogPeerId, newMode, dialogTok)
                // This is checked again after the request because the account may have switched
                // while it ran. If it did, trust is not recorded and no result is shown.
                val canUi: Boolean = synchronized(Prefs) {
                    if (activity.isFinishing || activity.isDestroyed) {
                        false
                    } else {
                        val u: String = Prefs.getUserId(activity).orEmpty().trim()
                        u == dialogUid && Prefs.getAuthToken(activity).trim() == dialogTok &&
                                Prefs.accountSwitchGeneration == dialogGen && contact.id == dialogPeerId
                    }
                }
                if (!canUi) return@Thread
                // The trust decision is saved for the snapshot uid and peer pair.
                Prefs.setDecidedFirstMessageTrust(activity, dialogUid, dialogPeerId, true)
                android.util.Log.i(
                    "RenlelorContacts",
                    "Updated license for peer=$dialogPeerId name=${contact.name} to mode=$newMode",
                )
                // The posted block checks once more, because the activity can start finishing
                // between posting and running.
                activity.runOnUiThread {
                    val canShowResult: Boolean = synchronized(Prefs) {
                        if (activity.isFinishing || activity.isDestroyed) {
                            false
                        } else {
                            val u: String = Prefs.getUserId(activity).orEmpty().trim()
                            u == dialogUid && Prefs.getAuthToken(activity).trim() == dialogTok &&
                                    Prefs.accountSwitchGeneration == dialogGen && contact.id == dialogPeerId
                        }
                    }
                    if (!canShowResult) return@runOnUiThread
                    // Only the exact mode "revoked" gives the blocked message. Any other mode
                    // gives the unblocked one.
                    val msg: String = if (newMode == "revoked") {
                        "🚫 ${contact.name} foi bloqueado!"
                    } else {
                        "🔓 ${contact.name} foi desbloqueado!"
                    }
                    android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show()
                    // The dialog is dismissed before onUpdated runs, so the callback sees it
                    // closed.
                    dialog.dismiss()
                    onUpdated()
                }
            } catch (e: Exception) {
                // Any exception thrown on the worker thread, including a failed HTTP call, ends up
                // here.
                activity.runOnUiThread {
                    val canShowError: Boolean = synchronized(Prefs) {
                        if (activity.isFinishing || activity.isDestroyed) {
                            false
                        } else {
                            val u: String = Prefs.getUserId(activity).orEmpty().trim()
                            u == dialogUid && Prefs.getAuthToken(activity).trim() == dialogTok &&
                                    Prefs.accountSwitchGeneration == dialogGen && contact.id == dialogPeerId
                        }
                    }
                    // When the account or activity is no longer current, the failure stays silent.
                    if (canShowError) Toast.makeText(activity, "Não foi possível alterar este contato agora.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
