/*
 * Success callback for a Google ID token request. It forwards the token, the server, the chosen
 * name and the click's onboarding sequence and switch generation to performGoogleLogin. It also
 * hands over a reset for the button.
 */
package br.com.renlelor.chat

import android.widget.Button

internal class GoogleLoginCallback(
    private val activity: MainActivity,
    private val srv: String,
    private val chosenName: String,
    private val clickIntentSeq: Long,
    private val clickSwitchGen: Long,
    private val button: Button,
) : (String) -> Unit {
    override fun invoke(idToken: String) {
        activity.performGoogleLogin(
            idToken,
            srv,
            true,
            chosenName,
            clickIntentSeq,
            clickSwitchGen,
            GoogleAuthButtonReset(button),
        )
    }
}
