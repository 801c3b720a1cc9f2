package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha o dialog do membro, se ainda existir. */
internal class ShowGroupInfoDismissDialog(
    private val dlgRef: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    /**
     * The ref may hold no dialog; then this does nothing.
     */
    override fun invoke() {
        dlgRef.element?.dismiss()
    }
}
