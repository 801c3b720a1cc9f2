/*
 * Opens the permissions dialog. Its callback passes the updated profile straight to the sheet
 * renderer instead of rereading the activity's profile.
 */
package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

internal class ShowGroupInfoPermsAction(
    private val activity: ChatActivity,
    private val grp: GroupProfile,
    private val renderGroupSheetContent: Ref.ObjectRef<(GroupProfile) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.showGroupPermissionsDialog(
            grp,
            ShowGroupInfoPermsUpdated(renderGroupSheetContent)
        )
    }
}
