package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * waveformRef and buttonRef are shared Ref boxes, so their contents can change between construction and
 * the click.
 */
class VoicePlayButtonClickListener(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val waveformRef: Ref.ObjectRef<*>?,
    @JvmField val durMs: Int,
    @JvmField val buttonRef: Ref.ObjectRef<*>?
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.onVoicePlayButtonClick(activity, message, waveformRef, durMs, buttonRef, view)
    }
}
