package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/** Atualiza a sheet após uma ação sobre um membro. */
internal class ShowGroupInfoMemberRowRefresh(
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Re-renders from currentGroupProfile after the member action; no-op when it is null.
        activity.currentGroupProfile?.let { renderGroupSheetContent.element.invoke(it) }
    }
}
