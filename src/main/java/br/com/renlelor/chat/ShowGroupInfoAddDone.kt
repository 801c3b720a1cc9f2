/*
 * After members are added, redraws the info sheet from the activity's current group profile.
 * Nothing happens when that profile is null.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

internal class ShowGroupInfoAddDone(
    private val serverUrl: String,
    private val grp: GroupProfile,
    private val myId: String,
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.currentGroupProfile?.let { renderGroupSheetContent.element.invoke(it) }
    }
}
