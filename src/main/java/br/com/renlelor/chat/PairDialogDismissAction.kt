package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha o diálogo de pareamento de dispositivo. */
class PairDialogDismissAction(private val pairDlg: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
    override fun invoke() {
        // Nothing happens if no dialog was ever stored in the reference.
        pairDlg.element?.dismiss()
    }
}
