package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha o diálogo de Meu Perfil. */
class MyProfileDialogDismissAction(private val dialogRef: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
    override fun invoke() {
        // Nothing happens if no dialog was ever stored in the reference.
        dialogRef.element?.dismiss()
    }
}
