/*
 * Handles a failed initial-screen Google sign-in by restoring the button's initial label and
 * enabling it. The error is shown as a toast only while the stored intent_seq (0 if absent) and
 * Prefs.accountSwitchGeneration still match the click-time values.
 */
package br.com.renlelor.chat

import android.content.Context.MODE_PRIVATE
import android.widget.Button
import android.widget.Toast

        class InitialGoogleErrorCallback(
            private val button: Button,
            private val activity: MainActivity,
            private val clickIntentSeq: Long,
            private val clickSwitchGen: Long
        ) : (String) -> Unit {
            override fun invoke(errMsg: String) {
                button.text = "Continuar com Conta Google"; button.isEnabled = true
                val stillCurrent = synchronized(Prefs) {
                    val fresh = activity.getSharedPreferences("renlelor_onboarding_state", MODE_PRIVATE).getLong("intent_seq", 0L)
                    fresh == clickIntentSeq && Prefs.accountSwitchGeneration == clickSwitchGen
                }
                if (stillCurrent) Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show()
            }
        }
