/*
 * Dismisses the dialog held at call time, swallowing any exception the dismissal throws; an empty
 * holder does nothing.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

        class DismissInitialAccountDialogAction(private val dialogRef: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
            override fun invoke() { try { dialogRef.element?.dismiss() } catch (_: Exception) {} }
        }
