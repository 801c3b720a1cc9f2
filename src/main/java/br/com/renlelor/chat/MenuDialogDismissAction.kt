package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha o diálogo do menu de configurações. */
class MenuDialogDismissAction(private val menuDialog: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
    override fun invoke() {
        // Nothing happens if no dialog was ever stored in the reference.
        menuDialog.element?.dismiss()
    }
}
