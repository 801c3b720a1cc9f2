package br.com.renlelor.chat

/** Identifica a mensagem pelo id temporário. */
internal class DispatchVoiceNoteMatch(private val tempId: String) : (ChatMessage) -> Boolean {
    /**
     * Exact, case-sensitive equality; every message with this id matches.
     */
    override fun invoke(m: ChatMessage): Boolean = m.id == tempId
}
