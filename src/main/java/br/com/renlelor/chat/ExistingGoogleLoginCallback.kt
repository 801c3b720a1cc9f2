/*
 * Handles a successful existing-account Google sign-in by passing the ID token to
 * performGoogleLogin with the click-time sequence and generation. The button reset is passed as
 * the failure action and the dialog dismissal as the success action.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.widget.Button
import kotlin.jvm.internal.Ref

            class ExistingGoogleLoginCallback(
                private val activity: MainActivity,
                private val serverUrl: String,
                private val clickIntentSeq: Long,
                private val clickSwitchGen: Long,
                private val button: Button,
                private val dialogRef: Ref.ObjectRef<AlertDialog?>
            ) : (String) -> Unit {
                override fun invoke(idToken: String) {
                    // chosenName is left at its default value
                    activity.performGoogleLogin(idToken, serverUrl, true, clickIntentSeq = clickIntentSeq, clickSwitchGen = clickSwitchGen, onFailure = ResetGoogleExistingButtonAction(button), onSuccess = DismissGoogleExistingDialogAction(dialogRef))
                }
            }
