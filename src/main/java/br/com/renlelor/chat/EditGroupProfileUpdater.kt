/*
 * Syncs the group-edit dialog with two busy flags: while saving or a photo upload runs, the form
 * under root is disabled, the save button shows a status (saving wins over the upload), and the
 * dialog can't be cancelled. A null dlgRef skips the dialog calls.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class EditGroupProfileUpdater(
    private val root: LinearLayout,
    private val saving: Ref.BooleanRef,
    private val photoBusy: Ref.BooleanRef,
    private val btnSave: Button,
    private val dlgRef: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        GroupUi.enable(root, !saving.element && !photoBusy.element)
        btnSave.text = when {
            saving.element -> "Salvando..."
            photoBusy.element -> "Enviando foto..."
            else -> "\uD83D\uDCBE Salvar"
        }
        dlgRef.element?.setCancelable(!saving.element && !photoBusy.element)
        // nunca fecha ao tocar fora
        dlgRef.element?.setCanceledOnTouchOutside(false)
    }
}
