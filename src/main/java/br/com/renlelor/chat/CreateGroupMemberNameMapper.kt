/*
 * Maps a member id to display text by delegating to MainActivity.resolveMemberDisplayName with the
 * shared labels and eligible contacts.
 */
package br.com.renlelor.chat

class CreateGroupMemberNameMapper(
  private val customCodeOrHandleLabels: LinkedHashMap<String, String>,
  private val eligibleContacts: List<UserProfile>,
) : (String) -> CharSequence {
  override fun invoke(memberId: String): CharSequence = br.com.renlelor.chat.MainActivity.resolveMemberDisplayName(customCodeOrHandleLabels, eligibleContacts, memberId)
}
