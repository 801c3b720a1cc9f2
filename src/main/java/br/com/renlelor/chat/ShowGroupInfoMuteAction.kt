/*
 * Toggles mute for the activity's current group. It passes a refresh callback that redraws the
 * info sheet afterwards.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

internal class ShowGroupInfoMuteAction(
    private val activity: ChatActivity,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.toggleCurrentGroupMute(
            ShowGroupInfoMuteRefresh(activity, renderGroupSheetContent)
        )
    }
}
