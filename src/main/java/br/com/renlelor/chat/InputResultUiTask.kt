/*
 * Runnable that passes a fixed status text, busy flag and nullable value, with the views they
 * apply to, to applyInputResult.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * value is nullable and onResult takes a nullable Boolean; both are forwarded unchanged.
 */
class InputResultUiTask(
    private val activity: Activity,
    private val button: Button,
    private val status: String,
    private val busy: Boolean,
    private val statusView: TextView,
    private val input: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onResult: (Boolean?) -> Unit,
    private val value: String?
) : Runnable {
    override fun run() {
        ProfileAndContactsHelper.applyInputResult(activity, button, status, busy, statusView, input, dialogRef, onResult, value)
    }
}
