package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda135`(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val position: Int,
    @JvmField val button: Ref.ObjectRef<*>?
) : View.OnClickListener {
    /**
     * Every field is nullable and passed on unchecked, so any null handling lies with the called
     * method.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$CaeJGPz_ugD70xb6nG1nzsSIyhk`(activity, message, holder, position, button, view)
    }
}
