package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The EditText views themselves are passed, not their text, so what they contain at click time
 * reaches onTwoFieldSubmitClick.
 */
class ChangePasswordSubmitClickListener(
    private val etNew: EditText,
    private val etCurrent: EditText,
    private val activity: Activity,
    private val proof: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onTwoFieldSubmitClick(etNew, etCurrent, activity, proof, dialogRef, onDone, v)
    }
}
