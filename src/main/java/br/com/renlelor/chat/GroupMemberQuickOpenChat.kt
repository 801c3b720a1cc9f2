/*
 * Callback that opens a direct chat with one group member. It runs an optional pre-open hook first
 * and supplies a default avatar colour when none is known.
 */
package br.com.renlelor.chat

internal class GroupMemberQuickOpenChat(
    private val onBeforeOpenDirectChat: (() -> Unit)?,
    private val activity: ChatActivity,
    private val memberId: String,
    private val memberName: String,
    private val member: GroupMember?,
) : () -> Unit {
    override fun invoke() {
        onBeforeOpenDirectChat?.invoke()
        // Fixed fallback color when member or its avatarColor is null.
        val avatarColor = member?.avatarColor ?: "#00A884"
        activity.openDirectChatWithGroupMember(memberId, memberName, avatarColor)
    }
}
