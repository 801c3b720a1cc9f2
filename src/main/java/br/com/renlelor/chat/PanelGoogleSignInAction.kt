/*
 * Handles a Google sign-in click from the panel, given the chosen name. It starts a fresh
 * onboarding intent, shows a busy, disabled button, and then requests an ID token with success and
 * error callbacks.
 */
package br.com.renlelor.chat

import android.widget.Button

internal class PanelGoogleSignInAction(
    private val button: Button,
    private val activity: MainActivity,
    private val srv: String,
) : (String) -> Unit {
    override fun invoke(chosenName: String) {
        // Ignora o clique enquanto um login Google já está em andamento.
        if (GoogleAuthHelper.isBusy()) return
        // Both steps run under the Prefs lock. The returned sequence and generation tag this
        // click, so the error callback can drop its result once a newer flow or an account switch
        // has begun.
        val (clickIntentSeq, clickSwitchGen) = synchronized(Prefs) {
            activity.preCreatedAccount = null
            Prefs.beginOnboardingIntent(activity, true)
        }
        button.text = "Conectando ao Google..."
        button.isEnabled = false

        GoogleAuthHelper.requestGoogleIdToken(
            activity,
            srv,
            GoogleLoginCallback(activity, srv, chosenName, clickIntentSeq, clickSwitchGen, button),
            GoogleLoginErrorCallback(button, activity, clickIntentSeq, clickSwitchGen)
        )
    }
}
