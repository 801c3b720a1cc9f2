/*
 * Redraws the group info sheet from the activity's current profile after an edit. A null profile
 * skips the redraw.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

internal class ShowGroupInfoEditRefresh(
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.currentGroupProfile?.let { renderGroupSheetContent.element.invoke(it) }
    }
}
