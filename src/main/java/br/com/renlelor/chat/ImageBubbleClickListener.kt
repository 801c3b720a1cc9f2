/*
 * Routes a tap on an image bubble to ChatActivity.onImageBubbleClick, with the message details
 * captured when the listener is built.
 */
package br.com.renlelor.chat

import android.view.View

class ImageBubbleClickListener(
    @JvmField val isOutgoing: Boolean,
    @JvmField val caption: String?,
    @JvmField val activity: ChatActivity?,
    @JvmField val senderName: String?,
    @JvmField val mediaPath: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val time: String?
) : View.OnClickListener {
    /**
     * The tapped view goes last, after the captured fields.
     */
    override fun onClick(view: View) {
        ChatActivity.onImageBubbleClick(isOutgoing, caption, activity, senderName, mediaPath, message, time, view)
    }
}
