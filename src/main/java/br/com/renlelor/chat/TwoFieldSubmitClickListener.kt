package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The EditText views themselves are passed, not their text, so what they contain at click time
 * reaches onChangePasswordClick.
 */
class TwoFieldSubmitClickListener(
    private val input1: EditText,
    private val input2: EditText,
    private val activity: Activity,
    private val label: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onChangePasswordClick(input1, input2, activity, label, dialogRef, onDone, v)
    }
}
