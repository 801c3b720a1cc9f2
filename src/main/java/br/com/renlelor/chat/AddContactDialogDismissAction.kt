/*
 * Dismisses the add-contact dialog held in the shared reference, doing nothing while it is null.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

class AddContactDialogDismissAction(
    private val addDialogRef: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        addDialogRef.element?.dismiss()
    }
}
