package br.com.renlelor.chat

/** Identifica a mensagem com falha pelo id temporário. */
internal class RetryFailedMatch(private val tempId: String) : (ChatMessage) -> Boolean {
    /**
     * Case-sensitive equality against the temporary id given at construction.
     */
    override fun invoke(m: ChatMessage): Boolean = m.id == tempId
}
