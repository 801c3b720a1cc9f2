/*
 * Refilters the share-contact picker on each text change by passing the query and all captured
 * views, candidates and callbacks to ProfileAndContactsHelper.renderFilteredContacts; the before
 * and after callbacks do nothing.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShareContactPickerTextWatcher(
    private val listContainer: LinearLayout,
    private val btnClearSearch: TextView,
    private val candidates: List<UserProfile>,
    private val tvCountLabel: TextView,
    private val activity: Activity,
    private val myId: String,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val onSelected: (UserProfile) -> kotlin.Unit,
    private val selfSuffix: String,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null text becomes an empty query, which is passed on like any other.
        val query = s?.toString().orEmpty()
        ProfileAndContactsHelper.renderFilteredContacts(
            listContainer,
            btnClearSearch,
            candidates,
            tvCountLabel,
            activity,
            myId,
            dialogRef,
            onSelected,
            selfSuffix,
            query,
        )
    }

    /**
     * Nothing is needed here, since filtering already ran in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {
    }
}
