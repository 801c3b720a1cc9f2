/*
 * Recomputes the create-group dialog's enabled states, button label and cancelability from shared
 * flags: creation running, photo upload running, and a pending retry request.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

class CreateGroupUiUpdate(
    private val rootContainer: FrameLayout,
    private val creating: Ref.BooleanRef,
    private val photoBusy: Ref.BooleanRef,
    private val retryRequest: Ref.ObjectRef<GroupCreationRequest?>,
    private val btnCreate: Button,
    private val btnDiscardPending: Button,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        // Form fields unlock only when idle with no pending retry; the two buttons depend on the
        // busy flags alone.
        GroupUi.enable(rootContainer, (!creating.element && !photoBusy.element) && retryRequest.element == null)
        btnCreate.isEnabled = !creating.element && !photoBusy.element
        btnDiscardPending.visibility = if (retryRequest.element != null) View.VISIBLE else View.GONE
        btnDiscardPending.isEnabled = !creating.element && !photoBusy.element
        // Label priority is photo upload, then creation, then retry, then default; with both busy
        // flags set the photo message wins.
        btnCreate.text = if (photoBusy.element) "\u23f3 Enviando foto..." else if (creating.element) "\u23f3 Criando grupo..." else if (retryRequest.element != null) "Tentar confirmar cria\u00e7\u00e3o novamente" else "\u2705 CRIAR GRUPO"
        val dialog = dialogRef.element
        if (dialog != null) {
            dialog.setCancelable(!(creating.element || photoBusy.element))
            // Outside touches never dismiss; back cancellation works only when idle.
            dialog.setCanceledOnTouchOutside(false)
        }
    }
}
