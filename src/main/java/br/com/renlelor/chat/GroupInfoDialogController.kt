// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

/** Member-row click of the group sheet (ChatActivityGroupInfoDialogLambda:411-419). */
object GroupInfoDialogController {
    fun onMemberClick(
        activity: ChatActivity,
        member: GroupMember,
        myId: String,
        dlgRef: Ref.ObjectRef<*>,
        renderGroupSheetContent: Ref.ObjectRef<*>,
        view: View
    ): Unit = TODO("scaffold")
}
