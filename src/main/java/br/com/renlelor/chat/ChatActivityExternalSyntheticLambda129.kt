package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * holder and button are shared Ref boxes, so their contents can change between construction and
 * the click.
 */
class `ChatActivity$$ExternalSyntheticLambda129`(
    @JvmField val activity: ChatActivity?,
    @JvmField val message: ChatMessage?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val position: Int,
    @JvmField val button: Ref.ObjectRef<*>?
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$0u5M3N48FP6bTaLv1CqZdwn9nJc`(activity, message, holder, position, button, view)
    }
}
