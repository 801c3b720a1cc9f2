package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/** Atualiza a sheet de info do grupo após alterar o que os membros podem fazer. */
internal class ShowGroupInfoPermsUpdated(
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : (GroupProfile) -> Unit {
    /**
     * Renders the profile handed back by the dialog, not currentGroupProfile.
     */
    override fun invoke(updated: GroupProfile) {
        renderGroupSheetContent.element.invoke(updated)
    }
}
