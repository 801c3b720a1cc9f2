package br.com.renlelor.chat

class ForwardMessageTask(
    @JvmField val activity: ChatActivity?,
    @JvmField val targetId: String?,
    @JvmField val mediaData: String?,
    @JvmField val createdAt: Long,
    @JvmField val msgType: String?,
    @JvmField val isGroup: Boolean,
    @JvmField val content: String?,
    @JvmField val mediaId: String?,
    @JvmField val tempId: String?,
    @JvmField val targetName: String?
) : Runnable {
    /**
     * isGroup and createdAt are copied when this Runnable is created, so later changes to the source
     * values do not reach this call.
     */
    override fun run() {
        ChatActivity.forwardMessage(activity, targetId, mediaData, createdAt, msgType, isGroup, content, mediaId, tempId, targetName)
    }
}
