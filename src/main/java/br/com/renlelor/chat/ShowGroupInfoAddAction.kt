/*
 * Info-sheet action that opens the add-members dialog for the group. It passes a completion
 * callback that redraws the sheet.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

// ══════════════════════════════════════════════════════════════════════════
//  MEMBROS
// ══════════════════════════════════════════════════════════════════════════

internal class ShowGroupInfoAddAction(
    private val activity: ChatActivity,
    private val grp: GroupProfile,
    private val serverUrl: String,
    private val myId: String,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The holder itself is passed on, not its current function, so the redraw uses whatever
        // renderer the holder contains when adding finishes.
        activity.showAddGroupMembersDialog(
            grp,
            ShowGroupInfoAddDone(
                serverUrl = serverUrl,
                grp = grp,
                myId = myId,
                activity = activity,
                renderGroupSheetContent = renderGroupSheetContent
            )
        )
    }
}
