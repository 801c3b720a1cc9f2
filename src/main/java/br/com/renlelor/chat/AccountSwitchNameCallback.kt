/*
 * Starts an account switch once a display name has been chosen. It takes a fresh intent sequence
 * and switch generation from Prefs, disables the button while connecting, and asks
 * GoogleAuthHelper for an ID token. The token and error callbacks both receive that pair, so each
 * can tell whether its result still belongs to the current attempt.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import kotlin.jvm.internal.Ref

class AccountSwitchNameCallback(
    private val activity: Activity,
    private val googleButton: Button,
    private val serverUrl: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onAccountSwitched: () -> Unit
) : (String) -> Unit {
    override fun invoke(customName: String) {
                                // When GoogleAuthHelper reports busy, nothing is claimed and the
                                // button is left untouched.
                                if (GoogleAuthHelper.isBusy()) return
                                // This pair is captured once here and later compared by both
                                // callbacks against the live values.
                                val (myIntentSeq, mySwitchGen) = Prefs.beginOnboardingIntent(activity, true)
                                googleButton.text = "Conectando ao Google..."
                                googleButton.isEnabled = false

                                GoogleAuthHelper.requestGoogleIdToken(
                                    activity = activity,
                                    serverUrl = serverUrl,
                                    onSuccess = AccountSwitchTokenCallback(
                                        googleButton, activity, myIntentSeq, mySwitchGen, serverUrl, customName, dialogRef, onAccountSwitched
                                    ),
                                    onError = AccountSwitchErrorCallback(googleButton, activity, myIntentSeq, mySwitchGen)
                                )
    }
}
