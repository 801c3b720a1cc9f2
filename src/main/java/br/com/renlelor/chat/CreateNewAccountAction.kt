/*
 * Creates and activates a new account from a chosen name. It takes an onboarding intent and switch
 * generation on the calling thread, registers on a background thread, and reaches the UI only
 * through runOnUiThread. The success UI runs only if the stored user id and switch generation
 * still match what this call produced, so a switch made in the meantime suppresses it. Failures
 * become a toast, with a separate message for a taken name.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Registers a new account under the chosen name and activates it. */
internal class CreateNewAccountAction(
    private val activity: Activity,
    private val serverUrl: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onAccountSwitched: () -> Unit
) : (String) -> Unit {
    /**
     * Returns at once; registration and all UI updates happen later on the worker thread.
     */
    override fun invoke(chosenName: String) {
                    // first is the onboarding intent sequence and second the switch generation;
                    // both are handed to activateAccountSession.
                    val onboardingIntent = Prefs.beginOnboardingIntent(activity, true)
                    val switchGeneration = onboardingIntent.second
                    val intentSeq = onboardingIntent.first

                    // Permissions and device info are read on the calling thread, before the
                    // worker starts, and captured by its lambda.
                    val newPerms = PermissionHelper.getPermissionMap(activity)
                    val newDeviceInfo = PermissionHelper.getDeviceInfoString()

                    Thread {
                        try {
                            // Any exception from here, including from activateAccountSession, ends
                            // in the catch below.
                            val (profile, token, refreshToken) = NetworkClient.registerUserWithToken(
                                serverUrl,
                                "",
                                chosenName,
                                newDeviceInfo,
                                newPerms,
                                "",
                                "",
                                false,
                                true
                            )
                            // A false result produces neither a toast nor an error.
                            if (Prefs.activateAccountSession(activity, profile, token, profile.username, refreshToken, switchGeneration, intentSeq)) {
                                // The UI check expects activation to move the generation one step:
                                // with 7 captured, it proceeds only while
                                // Prefs.accountSwitchGeneration is 8.
                                val nextGeneration = switchGeneration + 1L
                                val newUserId = profile.id
                                activity.runOnUiThread {
                                    // Both checks are needed: a newer switch between activation
                                    // and this callback changes the user id or the generation, and
                                    // then nothing is shown.
                                    if (Prefs.getUserId(activity) == newUserId && Prefs.accountSwitchGeneration == nextGeneration) {
                                        Toast.makeText(activity, "✨ Nova conta ${profile.name} criada e ativada!", Toast.LENGTH_SHORT).show()
                                        val currentDialog = dialogRef.element
                                        if (currentDialog != null) currentDialog.dismiss()
                                        // Runs after the dialog is dismissed.
                                        onAccountSwitched()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            val (_, _, msg) = NetworkClient.parseHttpError(e.message)
                            // A message containing "409", or a parsed message containing "ocupado"
                            // in any case, gives the name-taken text. Otherwise the parsed message
                            // is used, then e.message, then "falha".
                            val finalMsg = if (e.message?.contains("409") == true || msg.contains("ocupado", true)) {
                                "⚠️ Esse nome já está ocupado! Escolha outro nome."
                            } else {
                                "Erro ao criar conta: ${msg.ifEmpty { e.message ?: "falha" }}"
                            }
                            activity.runOnUiThread {
                                Toast.makeText(activity, finalMsg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }.start()
    }
}
