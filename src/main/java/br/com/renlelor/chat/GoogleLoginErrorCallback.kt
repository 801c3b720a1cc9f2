package br.com.renlelor.chat

import android.content.Context
import android.widget.Button
import android.widget.Toast

/**
 * Failure path for a Google sign-in click, holding the sequence and generation captured when the
 * click happened.
 */
internal class GoogleLoginErrorCallback(
    private val button: Button,
    private val activity: MainActivity,
    private val clickIntentSeq: Long,
    private val clickSwitchGen: Long,
) : (String) -> Unit {
    override fun invoke(errMsg: String) {
        // The button is restored even when the error is stale, so it never stays disabled.
        button.text = "Continuar com Conta Google"
        button.isEnabled = true
        // Só mostra o erro se este clique ainda for o fluxo de onboarding atual.
        val staleError = synchronized(Prefs) {
            // A missing key reads as 0.
            val currentSeq = activity.getSharedPreferences("renlelor_onboarding_state", Context.MODE_PRIVATE).getLong("intent_seq", 0L)
            // The error is stale if a newer onboarding intent started or accountSwitchGeneration
            // moved since the click.
            currentSeq != clickIntentSeq || Prefs.accountSwitchGeneration != clickSwitchGen
        }
        if (!staleError) {
            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show()
        }
    }
}
