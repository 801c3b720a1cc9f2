/*
 * Save-button listener for the profile form. It holds the six EditText views rather than their
 * texts, so onProfileFormSaveClick sees what they contain at click time. oldName, newName and the
 * SessionSnapshot are fixed when the listener is built.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ProfileFormSaveClickListener(
    private val etName: EditText,
    private val etBio: EditText,
    private val etInstagram: EditText,
    private val etTiktok: EditText,
    private val etYoutube: EditText,
    private val etWebsite: EditText,
    private val saveButton: Button,
    private val activity: Activity,
    private val oldName: String,
    private val newName: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val dialog: AlertDialog,
    private val onDone: () -> Unit,
    private val session: SessionSnapshot
) : View.OnClickListener {
    /**
     * The save button, the dialog and the shared dialog reference are also passed, each in
     * constructor order.
     */
    override fun onClick(v: View?) {
        ProfileAndContactsHelper.onProfileFormSaveClick(etName, etBio, etInstagram, etTiktok, etYoutube, etWebsite, saveButton, activity, oldName, newName, dialogRef, dialog, onDone, session, v)
    }
}
