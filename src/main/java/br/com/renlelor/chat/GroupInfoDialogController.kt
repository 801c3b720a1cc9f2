package br.com.renlelor.chat

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/** Member-row click of the group sheet: the same quick actions as the sheet's own rows. */
object GroupInfoDialogController {
    @Suppress("UNCHECKED_CAST")
    fun onMemberClick(
        activity: ChatActivity,
        member: GroupMember,
        myId: String,
        dlgRef: Ref.ObjectRef<*>,
        renderGroupSheetContent: Ref.ObjectRef<*>,
        view: View
    ) {
        // My own row has no actions, as in the sheet.
        if (member.userId == myId) return
        val name = Prefs.resolveContactDisplayName(activity, myId, member.userId, member.name.ifEmpty { "Participante" })
        activity.showGroupMemberQuickActionsDialog(
            member.userId,
            name,
            ShowGroupInfoDismissDialog(dlgRef as Ref.ObjectRef<AlertDialog?>),
            ShowGroupInfoMemberRowRefresh(activity, renderGroupSheetContent as Ref.ObjectRef<(GroupProfile) -> Unit>)
        )
    }
}
