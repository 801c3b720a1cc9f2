/*
 * Re-renders the forward picker's contact rows on every change to the search field, using the
 * typed text as the filter. All picker state is captured at construction and passed unchanged to
 * renderForwardPickerContactRows on each call. That state includes the row container, candidates,
 * the shared set of chosen target ids, the dialog holder, the confirm bar and the session values.
 */
package br.com.renlelor.chat

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Listener de mudança de texto para o picker de encaminhamento: [renderForwardPickerContactRows] ao filtrar. */
class ForwardPickerTextWatcher(
    private val listContainer: LinearLayout,
    private val candidates: List<UserProfile>,
    private val activity: ChatActivity,
    private val chosenTargetIds: LinkedHashSet<String>,
    private val density: Float,
    private val etSearch: EditText,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val selectedMessages: List<ChatMessage>,
    private val myId: String,
    private val expectedToken: String,
    private val expectedGen: Long,
    private val expectedReceiverId: String,
    private val bottomConfirmBar: LinearLayout,
    private val tvSelectedNames: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    /**
     * Only this callback acts. A null sequence is passed on as an empty string.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        renderForwardPickerContactRows(
            listContainer, candidates, activity, chosenTargetIds, density, etSearch, dialogRef,
            selectedMessages, myId, expectedToken, expectedGen, expectedReceiverId,
            bottomConfirmBar, tvSelectedNames, s?.toString().orEmpty()
        )
    }
}
