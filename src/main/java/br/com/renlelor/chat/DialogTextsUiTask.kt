/*
 * Holds four dialog texts, four further strings, the dialog and its shared reference, and passes
 * them to ProfileAndContactsHelper.applyDialogTexts when run. This lets the update be scheduled as
 * a Runnable with every value fixed at construction.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import kotlin.jvm.internal.Ref

class DialogTextsUiTask(
    private val title: String,
    private val body: String,
    private val footer: String,
    private val hint: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String,
    private val activity: Activity,
    private val dialog: AlertDialog,
    private val onDone: () -> Unit
) : Runnable {
    override fun run() {
        ProfileAndContactsHelper.applyDialogTexts(title, body, footer, hint, dialogRef, text1, text2, text3, text4, activity, dialog, onDone)
    }
}
