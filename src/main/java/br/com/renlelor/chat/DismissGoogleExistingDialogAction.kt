/*
 * Dismisses whatever dialog the holder contains at call time; a still-null holder makes this a
 * no-op.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

            class DismissGoogleExistingDialogAction(private val dialogRef: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
                override fun invoke() { dialogRef.element?.dismiss() }
            }
