/*
 * Defers ChatActivity.applyMessageStatusTick in a Runnable, fixing one message's isSent and isRead
 * state, tickCount and scale so that the status mark can be applied later.
 */
package br.com.renlelor.chat

class MessageStatusTickUpdate(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val caption: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val isSent: Boolean,
    @JvmField val isRead: Boolean,
    @JvmField val tickCount: Int,
    @JvmField val scale: Float
) : Runnable {
    /**
     * Arguments pass in constructor order and are not checked.
     */
    override fun run() {
        ChatActivity.applyMessageStatusTick(activity, name, path, size, mimeType, caption, message, isSent, isRead, tickCount, scale)
    }
}
