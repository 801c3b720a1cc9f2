/*
 * Confirm handler that passes the EditText itself, so its content at click time reaches
 * onNameInputConfirmClick. shownName, originalName, token and version stay fixed from
 * construction.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class NameInputConfirmClickListener(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val input: EditText,
    private val shownName: String,
    private val activity: Activity,
    private val originalName: String,
    private val profile: UserProfile,
    private val onResult: (Boolean?) -> Unit,
    private val token: String,
    private val version: Long
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onNameInputConfirmClick(dialogRef, input, shownName, activity, originalName, profile, onResult, token, version, v)
    }
}
