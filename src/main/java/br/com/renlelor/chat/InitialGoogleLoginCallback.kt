/*
 * Handles a successful initial-screen sign-in by passing the ID token, the chosen name and the
 * click-time sequence and generation positionally to performGoogleLogin. The failure action resets
 * the button and the success action dismisses the dialog.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.widget.Button
import kotlin.jvm.internal.Ref

        class InitialGoogleLoginCallback(
            private val activity: MainActivity,
            private val serverUrl: String,
            private val chosenName: String,
            private val clickIntentSeq: Long,
            private val clickSwitchGen: Long,
            private val button: Button,
            private val dialogRef: Ref.ObjectRef<AlertDialog?>
        ) : (String) -> Unit {
            override fun invoke(idToken: String) {
                activity.performGoogleLogin(idToken, serverUrl, true, chosenName, clickIntentSeq, clickSwitchGen, ResetGoogleButtonAction(button), DismissInitialAccountDialogAction(dialogRef))
            }
        }
