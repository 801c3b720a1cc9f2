package br.com.renlelor.chat

import java.util.Comparator

// ─── HELPER INTERNOS DE MENSAGEM ─────────────────────────────────────────────

class ChatMessageCreatedAtComparator : Comparator<ChatMessage> {
    /**
     * Sorts by createdAt in ascending order, oldest first. Equal timestamps compare as zero.
     */
    override fun compare(a: ChatMessage, b: ChatMessage) = a.createdAt.compareTo(b.createdAt)
}
