/*
 * Click listener for a saved account row. Whether the row is selected is fixed at construction and
 * forwarded with the entry to onSavedAccountClick.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

class SavedAccountClickListener(
    private val selected: Boolean,
    private val activity: Activity,
    private val entry: Prefs.SavedAccountEntry,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onDone: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onSavedAccountClick(selected, activity, entry, dialogRef, onDone, v)
    }
}
