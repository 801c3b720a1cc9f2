package br.com.renlelor.chat

/**
 * Reloads the activity's chat history each time it is invoked.
 */
internal class ContactCardDetailsAddReload(
    private val activity: ChatActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.loadChatHistory()
    }
}
