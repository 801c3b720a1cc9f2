/*
 * On every text change, stores the field's text in searchFilter (a null text becomes an empty
 * string) and then calls whatever renderer renderCandidateRows holds, so the list redraws on each
 * keystroke.
 */
package br.com.renlelor.chat

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class SearchFilterWatcher(
    private val searchFilter: Ref.ObjectRef<String>,
    private val renderCandidateRows: Ref.ObjectRef<() -> Unit>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        searchFilter.element = s?.toString().orEmpty()
        renderCandidateRows.element()
    }
    override fun afterTextChanged(s: Editable?) {}
}
