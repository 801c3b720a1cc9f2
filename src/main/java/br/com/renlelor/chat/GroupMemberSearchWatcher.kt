package br.com.renlelor.chat

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Filtra a lista de membros conforme o texto de busca.
class GroupMemberSearchWatcher(
    private val memberSearchQuery: Ref.ObjectRef<String>,
    private val membersListCol: LinearLayout,
    private val grp: GroupProfile,
    private val myId: String,
    private val activity: ChatActivity,
    private val density: Float,
    private val dlgRef: Ref.ObjectRef<AlertDialog?>,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}
    override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {
        // A null text is stored as an empty query. The rebuild reads it through the shared ref.
        memberSearchQuery.element = s?.toString() ?: ""
        // The list is rebuilt on every keystroke from grp as captured at construction, not from a
        // fresh fetch.
        GroupSheetContentRenderer.rebuildMembersListRows(
            layout = membersListCol,
            memberSearchQuery = memberSearchQuery,
            profile = grp,
            myId = myId,
            activity = activity,
            density = density,
            dlgRef = dlgRef,
            renderGroupSheetContent = renderGroupSheetContent
        )
    }
}
