/*
 * Packages a request to open a downloaded file as a Runnable, and run hands the file, message
 * details and the fromMe and isGroup flags to ChatActivity.openDownloadedFile.
 */
package br.com.renlelor.chat

import java.io.File

class OpenDownloadedFileAction(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val caption: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val file: File?,
    @JvmField val fromMe: Boolean,
    @JvmField val isGroup: Boolean
) : Runnable {
    override fun run() {
        ChatActivity.openDownloadedFile(activity, name, path, size, mimeType, caption, message, file, fromMe, isGroup)
    }
}
