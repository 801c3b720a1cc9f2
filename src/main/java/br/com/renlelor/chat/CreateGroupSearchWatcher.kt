/*
 * Keeps currentFilterQuery in step with the search text on every change. It shows the clear button
 * only while text is present, then runs the function rebuildStep1ContactList currently holds. Only
 * onTextChanged acts; the before and after callbacks do nothing.
 */
package br.com.renlelor.chat

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CreateGroupSearchWatcher(
  private val currentFilterQuery: Ref.ObjectRef<String>,
  private val btnClearMemberSearch: TextView,
  private val rebuildStep1ContactList: Ref.ObjectRef<() -> Unit>
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // Null text becomes an empty query, which shows all contacts.
    currentFilterQuery.element = s?.toString().orEmpty()
    btnClearMemberSearch.visibility =
      if (currentFilterQuery.element.isNotEmpty()) View.VISIBLE else View.GONE
    rebuildStep1ContactList.element.invoke()
  }

  override fun afterTextChanged(s: Editable?) = Unit
}
