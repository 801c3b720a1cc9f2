/*
 * Click listener for picking a name. The fixed name and uid go to onSelectNameClick together with
 * the shared mutable holders nameRef and uidRef and the label view.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SelectNameClickListener(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val name: String,
    private val uid: String,
    private val activity: Activity,
    private val nameRef: Ref.ObjectRef<String>,
    private val uidRef: Ref.ObjectRef<String>,
    private val label: TextView,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onSelectNameClick(dialogRef, name, uid, activity, nameRef, uidRef, label, onDone, v)
    }
}
