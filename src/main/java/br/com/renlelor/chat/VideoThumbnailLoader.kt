/*
 * Defers ChatActivity.loadVideoThumbnail in a Runnable that binds one message's file to a target
 * ImageView and the durationView TextView.
 */
package br.com.renlelor.chat

import android.widget.ImageView
import android.widget.TextView
import java.io.File

class VideoThumbnailLoader(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val path: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val caption: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val file: File?,
    @JvmField val imageView: ImageView?,
    @JvmField val durationView: TextView?
) : Runnable {
    /**
     * No work happens at construction, and everything occurs inside the delegated call.
     */
    override fun run() {
        ChatActivity.loadVideoThumbnail(activity, name, path, size, mimeType, caption, message, file, imageView, durationView)
    }
}
