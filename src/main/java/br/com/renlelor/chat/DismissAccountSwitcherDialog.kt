/*
 * Function object that, when invoked, dismisses whatever dialog the shared reference holds at that
 * moment.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Dismisses the account-switcher dialog. */
internal class DismissAccountSwitcherDialog(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        // Does nothing while the reference is null.
        dialogRef.element?.dismiss()
    }
}
