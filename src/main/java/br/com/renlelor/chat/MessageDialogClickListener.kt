/*
 * Click listener that forwards two shared dialog references, a fixed title and message, the
 * message view, the completion callback and the clicked view to onMessageDialogClick.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MessageDialogClickListener(
    private val activity: Activity,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val childDialogRef: Ref.ObjectRef<AlertDialog?>,
    private val title: String,
    private val message: String,
    private val messageView: TextView,
    private val onDone: () -> Unit
) : View.OnClickListener {
    /**
     * v may be null and is forwarded unchecked.
     */
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onMessageDialogClick(activity, dialogRef, childDialogRef, title, message, messageView, onDone, v)
    }
}
