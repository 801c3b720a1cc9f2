/*
 * Routes a tap on a voice message's duration label to ChatActivity.onVoiceDurationLabelClick, with
 * the same fields as VoiceBubbleClickListener.
 */
package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class VoiceDurationLabelClickListener(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val waveformRef: Ref.ObjectRef<*>?,
    @JvmField val durMs: Int,
    @JvmField val buttonRef: Ref.ObjectRef<*>?
) : View.OnClickListener {
    /**
     * Only the boxes are captured, so their contents can change between construction and the
     * click.
     */
    override fun onClick(view: View) {
        ChatActivity.onVoiceDurationLabelClick(activity, message, waveformRef, durMs, buttonRef, view)
    }
}
