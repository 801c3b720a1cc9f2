package br.com.renlelor.chat

/**
 * Ignores both the contact and message arguments and just reloads the chat history.
 */
internal class ContactCardLinkReload(
    private val activity: ChatActivity,
) : Function2<UserProfile?, ChatMessage?, Unit> {
    override fun invoke(contact: UserProfile?, message: ChatMessage?) {
        activity.loadChatHistory()
    }
}
