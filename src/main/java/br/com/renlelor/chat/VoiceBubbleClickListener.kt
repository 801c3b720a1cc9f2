/*
 * Routes a tap on a voice bubble to ChatActivity.onVoiceBubbleClick with the message, durMs and
 * two ObjectRef holders.
 */
package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class VoiceBubbleClickListener(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val waveformRef: Ref.ObjectRef<*>?,
    @JvmField val durMs: Int,
    @JvmField val buttonRef: Ref.ObjectRef<*>?
) : View.OnClickListener {
    /**
     * The ObjectRefs are mutable boxes, so the handler sees their contents at click time.
     */
    override fun onClick(view: View) {
        ChatActivity.onVoiceBubbleClick(activity, message, waveformRef, durMs, buttonRef, view)
    }
}
