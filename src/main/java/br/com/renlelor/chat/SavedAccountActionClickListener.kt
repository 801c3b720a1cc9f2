/*
 * Click listener for an action on one saved account entry. It forwards the entry, its label, the
 * container layout, the shared dialog reference and the callback to onSavedAccountActionClick.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SavedAccountActionClickListener(
    private val activity: Activity,
    private val entry: Prefs.SavedAccountEntry,
    private val label: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onDone: () -> Unit,
    private val container: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onSavedAccountActionClick(activity, entry, label, dialogRef, onDone, container, v)
    }
}
