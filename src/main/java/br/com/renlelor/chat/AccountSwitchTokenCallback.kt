/*
 * Takes a Google ID token for an account switch and, if the attempt is still current, finishes it
 * on a worker thread. The thread logs in or registers with the server, renames the profile if
 * needed, and commits the session through Prefs. It then dismisses the dialog and notifies the
 * caller on the UI thread. Whether the attempt is current is judged by comparing the captured
 * intent sequence and switch generation with the live ones. This is rechecked before and after the
 * blocking login, since either can change while the thread runs. Each path through switchAccount
 * ends by re-enabling the button.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.Toast
import kotlin.jvm.internal.Ref

class AccountSwitchTokenCallback(
    private val googleButton: Button,
    private val activity: Activity,
    private val myIntentSeq: Long,
    private val mySwitchGen: Long,
    private val serverUrl: String,
    private val customName: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onAccountSwitched: () -> Unit
) : (String) -> Unit {
    override fun invoke(idToken: String) {
                                synchronized(Prefs) {
                            val currentIntentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
                            if (currentIntentSeq != myIntentSeq || Prefs.accountSwitchGeneration != mySwitchGen) {
                                googleButton.text = "Continuar com Conta Google"
                                googleButton.isEnabled = true
                                return
                            }
                        }
                        // Device info is read on the calling thread and handed to the worker.
                        val devInfo = PermissionHelper.getDeviceInfoString()
                        // Network calls run off the UI thread, and the worker sends every UI
                        // change back through runOnUiThread.
                        Thread {
                            switchAccount(activity, serverUrl, idToken, devInfo, customName, mySwitchGen, myIntentSeq, googleButton, dialogRef, onAccountSwitched)
                        }.start()
    }
    
    private fun switchAccount(
        activity: Activity,
        serverUrl: String,
        idToken: String,
        devInfo: String,
        customName: String,
        switchGen: Long,
        intentSeq: Long,
        googleButton: Button,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onAccountSwitched: () -> Unit
    ) {
        try {
            // First recheck: another attempt may have begun between the token arriving and this
            // thread starting.
            synchronized(Prefs) {
                val currentIntentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
                if (currentIntentSeq != intentSeq || Prefs.accountSwitchGeneration != switchGen) {
                    activity.runOnUiThread {
                        googleButton.text = "Continuar com Conta Google"
                        googleButton.isEnabled = true
                    }
                    return
                }
            }
            // The triple holds the profile, the session id and the Google display name; any
            // failure here lands in the catch below.
            var authRes = NetworkClient.loginOrRegisterWithGoogleHttp(serverUrl, idToken, devInfo, true, false)
            var u = authRes.first
            var sid = authRes.second
            val realGName = authRes.third
            // Second recheck after the blocking login, so a result for a superseded attempt is
            // dropped before anything is saved.
            synchronized(Prefs) {
                val currentIntentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
                if (currentIntentSeq != intentSeq || Prefs.accountSwitchGeneration != switchGen) {
                    activity.runOnUiThread {
                        googleButton.text = "Continuar com Conta Google"
                        googleButton.isEnabled = true
                    }
                    return
                }
            }
            // The rename call is made only for a non-empty name that differs from the server's. A
            // chosen name equal to the returned name skips it, and the updated profile replaces u.
            if (customName.isNotEmpty() && customName != u.name) {
                u = NetworkClient.updateProfileHttp(
                    serverUrl, u.id, customName, null, null, null, null, null, null, null, null, null, sid, true
                )
            }
            // The Boolean result decides whether the switch is finished; when it is false, only
            // the button is restored.
            val committed: Boolean = Prefs.activateAccountSession(activity, u, sid, u.username, realGName, switchGen, intentSeq)
            activity.runOnUiThread {
                googleButton.text = "Continuar com Conta Google"
                googleButton.isEnabled = true
            }
            if (committed) {
                // finishSwitch expects the generation to be switchGen + 1. For example, an attempt
                // captured at 4 finishes only while the live generation is 5. The var u is copied
                // to a val for the lambda.
                val nextGen = switchGen + 1L; val uid = u.id; val uCap = u
                activity.runOnUiThread { finishSwitch(activity, uid, nextGen, uCap, dialogRef, onAccountSwitched) }
            }

        } catch (e: Exception) {
            // A 409 in the raw message, or "ocupado" in the parsed one, selects the fixed
            // name-taken text. Any other error goes through formatBackendError.
            val parsedMsg = NetworkClient.parseHttpError(e.message).third
            val rawMsg = e.message
            val errMsg = if ((rawMsg?.contains("409") == true) || 
                parsedMsg.contains("ocupado", ignoreCase = true)) {
                "⚠️ Esse nome já está ocupado! Escolha outro nome."
            } else {
                GoogleAuthHelper.formatBackendError(e.message, false, false)
            }
            activity.runOnUiThread {
                googleButton.text = "Continuar com Conta Google"
                googleButton.isEnabled = true


                                    // The toast appears only if this attempt is still current, so
                                    // an outdated failure stays silent.
                                    synchronized(Prefs) {
                                        val currentIntentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
                                        if (currentIntentSeq == myIntentSeq && Prefs.accountSwitchGeneration == mySwitchGen) {
                                            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show()
                                        }
                                    }
            }
        }
    }

    private fun finishSwitch(
        activity: Activity,
        expectedUid: String,
        expectedGeneration: Long,
        u: UserProfile,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        onAccountSwitched: () -> Unit
    ) {
        // Stops if another user id or generation has taken over between the commit and this
        // UI-thread run. Otherwise it shows a toast, closes any held dialog and calls back.
        if (Prefs.getUserId(activity) != expectedUid || Prefs.accountSwitchGeneration != expectedGeneration) return
        Toast.makeText(activity, "✅ Conectado com Google (" + u.name + ")!", Toast.LENGTH_SHORT).show()
        dialogRef.element?.dismiss()
        onAccountSwitched()
    }
}
