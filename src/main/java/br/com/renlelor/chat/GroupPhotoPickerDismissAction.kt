package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha o seletor de foto do grupo. */
class GroupPhotoPickerDismissAction(private val pickerDlg: Ref.ObjectRef<AlertDialog>) : () -> Unit {
    override fun invoke() {
        // The safe call skips dismiss while the reference holds no dialog.
        pickerDlg.element?.dismiss()
    }
}
