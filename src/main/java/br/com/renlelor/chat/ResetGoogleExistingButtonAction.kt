/*
 * Restores the existing-account Google button's label and re-enables it after login failure.
 */
package br.com.renlelor.chat

import android.widget.Button

            class ResetGoogleExistingButtonAction(private val button: Button) : () -> Unit {
                override fun invoke() { button.text = "Entrar com Conta Google"; button.isEnabled = true }
            }
