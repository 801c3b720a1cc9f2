package br.com.renlelor.chat

// Preview simples dos nomes dos membros para o header do grupo.
internal class HeaderMemberNamesPreview(
    private val myId: String,
) : (GroupMember) -> CharSequence {
    /**
     * The current user shows as "Você"; an empty name becomes "Membro".
     */
    override fun invoke(member: GroupMember): CharSequence =
        if (member.userId == myId) "Você" else member.name.ifEmpty { "Membro" }
}
