/*
 * Restores the Google sign-in button to its idle label and enables it again.
 */
package br.com.renlelor.chat

import android.widget.Button

internal class GoogleAuthButtonReset(private val button: Button) : () -> Unit {
    override fun invoke() {
        button.text = "Continuar com Conta Google"
        button.isEnabled = true
    }
}
