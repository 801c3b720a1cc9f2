package br.com.renlelor.chat

import java.io.File

/**
 * onSent and onDone are only passed on, never invoked here, so whether and when they run is up
 * to the called method.
 */
class AttachmentUploadTask(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val onSent: Function1<*, *>?,
    @JvmField val file: File?,
    @JvmField val caption: String?,
    @JvmField val replyTo: String?,
    @JvmField val tempId: String?,
    @JvmField val createdAt: Long,
    @JvmField val onDone: Function0<*>?
) : Runnable {
    override fun run() {
        ChatActivity.uploadAttachment(activity, name, path, size, mimeType, onSent, file, caption, replyTo, tempId, createdAt, onDone)
    }
}
