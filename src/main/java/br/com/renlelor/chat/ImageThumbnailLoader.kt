/*
 * Wraps ChatActivity.loadImageThumbnail in a Runnable so that one message's thumbnail load can be
 * posted with its file and target ImageView already fixed.
 */
package br.com.renlelor.chat

import android.widget.ImageView
import java.io.File

class ImageThumbnailLoader(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val caption: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val file: File?,
    @JvmField val imageView: ImageView?
) : Runnable {
    /**
     * Nothing loads until run is called, and each call repeats the same delegated call.
     */
    override fun run() {
        ChatActivity.loadImageThumbnail(activity, name, path, size, mimeType, caption, message, file, imageView)
    }
}
