/*
 * Handles a failed existing-account Google sign-in by resetting the button's label and re-enabling
 * it. The error appears as a long toast only when the attempt that produced it is still the
 * current one.
 */
package br.com.renlelor.chat

import android.content.Context.MODE_PRIVATE
import android.widget.Button
import android.widget.Toast

            class ExistingGoogleErrorCallback(
                private val button: Button,
                private val activity: MainActivity,
                private val clickIntentSeq: Long,
                private val clickSwitchGen: Long
            ) : (String) -> Unit {
                override fun invoke(errMsg: String) {
                    button.text = "Entrar com Conta Google"; button.isEnabled = true
                    // The stored intent_seq (0 when absent) and Prefs.accountSwitchGeneration are
                    // read under the Prefs lock. If either differs from its click-time value, the
                    // message belongs to an older attempt and is dropped.
                    val stillCurrent = synchronized(Prefs) {
                        val fresh = activity.getSharedPreferences("renlelor_onboarding_state", MODE_PRIVATE).getLong("intent_seq", 0L)
                        fresh == clickIntentSeq && Prefs.accountSwitchGeneration == clickSwitchGen
                    }
                    if (stillCurrent) Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show()
                }
            }
