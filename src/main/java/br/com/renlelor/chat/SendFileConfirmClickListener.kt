/*
 * Answers a dialog button by calling ChatActivity.onSendFileConfirmClick with the file details and
 * url captured at construction.
 */
package br.com.renlelor.chat

import android.content.DialogInterface

class SendFileConfirmClickListener(
    @JvmField val activity: ChatActivity?,
    @JvmField val path: String?,
    @JvmField val name: String?,
    @JvmField val size: Long,
    @JvmField val mimeType: String?,
    @JvmField val caption: String?,
    @JvmField val url: String?
) : DialogInterface.OnClickListener {
    /**
     * The dialog and the which button index are appended after the captured fields.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        ChatActivity.onSendFileConfirmClick(activity, path, name, size, mimeType, caption, url, dialog, which)
    }
}
