package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Fecha a sheet de info do grupo, se ainda existir, antes de abrir a conversa com o membro. */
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
