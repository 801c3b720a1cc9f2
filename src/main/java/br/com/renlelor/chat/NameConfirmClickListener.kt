package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Confirm handler without a text field; originalName, token and version are fixed at construction
 * and passed as they stand.
 */
class NameConfirmClickListener(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val activity: Activity,
    private val originalName: String,
    private val profile: UserProfile,
    private val onResult: (Boolean?) -> Unit,
    private val token: String,
    private val version: Long
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onNameConfirmClick(dialogRef, activity, originalName, profile, onResult, token, version, v)
    }
}
