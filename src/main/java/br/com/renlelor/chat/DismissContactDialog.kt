/*
 * When invoked, dismisses whatever dialog the shared reference holds at that moment, and does
 * nothing if it holds null.
 */
package br.com.renlelor.chat

internal class DismissContactDialog(
    private val contactDialogRef: kotlin.jvm.internal.Ref.ObjectRef<android.app.AlertDialog?>,
) : kotlin.Function0<kotlin.Unit> {

    override operator fun invoke() {
        contactDialogRef.element?.dismiss()
    }
}
