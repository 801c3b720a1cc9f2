/*
 * Turns one ChatMessage into a clipboard line shaped "[time] name: text".
 */
package br.com.renlelor.chat

internal class ClipboardMessageLineFormatter(
    private val myId: String,
    private val myName: String,
    private val activity: ChatActivity,
) : Function1<ChatMessage, CharSequence> {
    override fun invoke(m: ChatMessage): CharSequence {
        // Own messages show myName; others use senderName, or the contact name when it is empty.
        val name = if ((m.senderId == myId)) myName else (m.senderName.ifEmpty { activity.contactName })
        return """[${Prefs.formatTime(m.createdAt)}] $name: ${activity.formatMessageForClipboard(m)}"""
    }
}
