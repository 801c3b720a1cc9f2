package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

// Clique em um membro da lista do grupo.

class GroupMemberClickListener(
    val activity: ChatActivity,

    val member: GroupMember,
    val myId: String,
    val dlgRef: Ref.ObjectRef<*>,
    val renderGroupSheetContent: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The refs are passed on unread, so the controller sees the dialog and renderer current at
        // click time.
        GroupInfoDialogController.onMemberClick(activity, member, myId, dlgRef, renderGroupSheetContent, view)
    }
}
