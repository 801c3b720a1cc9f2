/*
 * Reads the activity's current group profile when invoked, not at construction. If that profile is
 * null, the redraw is skipped.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/** Atualiza sheet após toggle de silenciar grupo. */
internal class ShowGroupInfoMuteRefresh(
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.currentGroupProfile?.let { renderGroupSheetContent.element.invoke(it) }
    }
}
