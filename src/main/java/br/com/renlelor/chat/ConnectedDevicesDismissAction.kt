/*
 * Closes the connected-devices dialog through its shared reference; a null reference is ignored.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

class ConnectedDevicesDismissAction(
    private val dlgRef: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        dlgRef.element?.dismiss()
    }
}
