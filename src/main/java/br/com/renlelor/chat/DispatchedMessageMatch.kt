/*
 * Predicate matching the message whose id equals tempId exactly.
 */
package br.com.renlelor.chat

internal class DispatchedMessageMatch(private val tempId: String) : (ChatMessage) -> Boolean {
    override fun invoke(m: ChatMessage): Boolean = m.id == tempId
}
