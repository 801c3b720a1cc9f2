package br.com.renlelor.chat

/** Indica se a mensagem está entre os ids a excluir. */
internal class DeleteSelectedMatch(private val idsToDelete: List<String>) : (ChatMessage) -> Boolean {
    /**
     * Linear lookup per message; duplicate ids in the list change nothing.
     */
    override fun invoke(m: ChatMessage): Boolean = m.id in idsToDelete
}
