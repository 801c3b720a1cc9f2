/*
 * Restores the initial-screen Google button's label and re-enables it after login failure.
 */
package br.com.renlelor.chat

import android.widget.Button

        class ResetGoogleButtonAction(private val button: Button) : () -> Unit {
            override fun invoke() { button.text = "Continuar com Conta Google"; button.isEnabled = true }
        }
