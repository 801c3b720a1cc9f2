/*
 * Starts the initial-screen Google sign-in for a chosen name. It does nothing while
 * GoogleAuthHelper reports busy; otherwise it begins an onboarding intent, disables the button and
 * requests an ID token whose handlers carry the captured values.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.widget.Button
import kotlin.jvm.internal.Ref

        /** Chamada quando o usuário escolhe uma conta na tela inicial */
        class InitialGoogleSignInAction(
            private val button: Button,
            private val activity: MainActivity,
            private val serverUrl: String,
            private val dialogRef: Ref.ObjectRef<AlertDialog?>
        ) : (String) -> Unit {
            override fun invoke(chosenName: String) {
                if (GoogleAuthHelper.isBusy()) return
                // Clearing preCreatedAccount and starting the intent share the Prefs lock that the
                // error handlers take for their staleness check.
                val (clickIntentSeq, clickSwitchGen) = synchronized(Prefs) {
                    activity.preCreatedAccount = null
                    Prefs.beginOnboardingIntent(activity, true)
                }

                button.text = "Conectando ao Google..."
                button.isEnabled = false

                GoogleAuthHelper.requestGoogleIdToken(
                    activity = activity,
                    serverUrl = serverUrl,
                    onSuccess = InitialGoogleLoginCallback(activity, serverUrl, chosenName, clickIntentSeq, clickSwitchGen, button, dialogRef),
                    onError = InitialGoogleErrorCallback(button, activity, clickIntentSeq, clickSwitchGen)
                )
            }
        }
