/*
 * Handles the Send button of a media preview dialog by delegating to
 * ChatActivity.onMediaPreviewSendClick with the dialog, caption field, file and MIME type.
 */
package br.com.renlelor.chat

import android.app.Dialog
import android.view.View
import android.widget.EditText
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Because confirmed is a BooleanRef box, the handler and the listener's creator share one mutable
 * flag rather than a copied Boolean.
 */
class MediaPreviewSendClickListener(
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val dialog: Dialog?,
    @JvmField val etCaption: EditText?,
    @JvmField val prefilledCaption: String?,
    @JvmField val confirmed: Ref.BooleanRef?,
    @JvmField val file: File?,
    @JvmField val mimeType: String?
) : View.OnClickListener {
    /**
     * The clicked view is appended last.
     */
    override fun onClick(view: View) {
        ChatActivity.onMediaPreviewSendClick(activity, name, dialog, etCaption, prefilledCaption, confirmed, file, mimeType, view)
    }
}
