/*
 * Defers ChatActivity.confirmAttachment into a Runnable that keeps the attachment's arguments
 * until run.
 */
package br.com.renlelor.chat

class ConfirmAttachmentAction(
    @JvmField val activity: ChatActivity?,
    @JvmField val path: String?,
    @JvmField val name: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?
) : Runnable {
    /**
     * Every field is forwarded as is, and nulls are not checked here.
     */
    override fun run() {
        ChatActivity.confirmAttachment(activity, path, name, size, mimeType)
    }
}
