package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda133`(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val position: Int,
    @JvmField val button: Ref.ObjectRef<*>?
) : View.OnClickListener {
    /**
     * Captures the same values as the other message click listeners; only the ChatActivity method
     * it calls differs.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$lbOEQQU66Qi3NBnwfpF8F6aatZg`(activity, message, holder, position, button, view)
    }
}
