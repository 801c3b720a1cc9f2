package br.com.renlelor.chat

import android.view.View

class `ChatActivity$$ExternalSyntheticLambda141`(
    @JvmField val isOutgoing: Boolean,
    @JvmField val text: String?,
    @JvmField val activity: ChatActivity?,
    @JvmField val name: String?,
    @JvmField val url: String?,
    @JvmField val message: ChatMessage?,
    @JvmField val time: String?
) : View.OnClickListener {
    /**
     * isOutgoing comes first here, unlike in the other listeners, so the argument order must
     * follow this target's parameters exactly.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$pdTRBeTy0pikF1PV7v6sd55Fyik`(isOutgoing, text, activity, name, url, message, time, view)
    }
}
