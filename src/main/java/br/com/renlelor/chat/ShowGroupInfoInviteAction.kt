/*
 * Info-sheet action that opens the invite link dialog. It uses the group captured at construction,
 * not a freshly read profile.
 */
package br.com.renlelor.chat

// ══════════════════════════════════════════════════════════════════════════
//  LINK DE CONVITE DE GRUPO
// ══════════════════════════════════════════════════════════════════════════

internal class ShowGroupInfoInviteAction(
    private val activity: ChatActivity,
    private val grp: GroupProfile,
) : () -> Unit {
    override fun invoke() {
        activity.showGroupInviteLinkDialog(grp)
    }
}
