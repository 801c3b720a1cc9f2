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
class ChangePasswordSubmitClickListener(
    private val etNewPassword: EditText,
    private val etCurrentPassword: EditText,
    private val activity: Activity,
    private val proofKind: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onChangePasswordClick(etNewPassword, etCurrentPassword, activity, proofKind, dialogRef, onDone, v)
    }
}
