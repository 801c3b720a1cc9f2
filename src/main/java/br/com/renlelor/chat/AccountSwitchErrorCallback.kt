/*
 * Handles a failed Google token request during an account switch. It restores the sign-in button,
 * then shows the error as a long toast only when the stored intent sequence and switch generation
 * still equal the values captured when this attempt began.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.Toast

class AccountSwitchErrorCallback(
    private val googleButton: Button,
    private val activity: Activity,
    private val myIntentSeq: Long,
    private val mySwitchGen: Long
) : (String) -> Unit {
    override fun invoke(errMsg: String) {
                                googleButton.text = "Continuar com Conta Google"
                                googleButton.isEnabled = true
                                // Both values are compared under the Prefs lock, the same lock the
                                // other shown attempt checks take.
                                synchronized(Prefs) {
                                    val currentIntentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
                                    if (currentIntentSeq == myIntentSeq && Prefs.accountSwitchGeneration == mySwitchGen) {
                                        Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show()
                                    }
                                }
    }
}
