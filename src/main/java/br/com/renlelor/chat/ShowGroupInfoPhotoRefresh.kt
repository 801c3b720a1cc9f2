/*
 * Reads the activity's current group profile at invoke time and draws it with the renderer the
 * shared holder contains then. A null profile skips the redraw.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/** Atualiza sheet após alterar foto do grupo. */
internal class ShowGroupInfoPhotoRefresh(
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.currentGroupProfile?.let { renderGroupSheetContent.element.invoke(it) }
    }
}
