package br.com.renlelor.chat

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

        /** Tela de login — por outra conta (existente) */
        class DismissLoginDialogAction(private val dialogRef: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
            /**
             * Does nothing if the ref is null. Exceptions from dismiss are not caught here.
             */
            override fun invoke() { dialogRef.element?.dismiss() }
        }
