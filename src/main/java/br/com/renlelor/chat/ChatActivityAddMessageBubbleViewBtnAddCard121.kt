package br.com.renlelor.chat

/**
 * Both arguments are ignored; every call only reloads chat history.
 */
internal class ChatActivityAddMessageBubbleViewBtnAddCard121(
    private val activity: ChatActivity,
) : Function2<UserProfile?, ChatMessage?, Unit> {
    override fun invoke(p1: UserProfile?, p2: ChatMessage?) {
        activity.loadChatHistory()
    }
}
