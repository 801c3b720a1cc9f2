package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class ForwardToOneClickListener(
    @JvmField val dialogRef: Ref.ObjectRef<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val selectedMessages: List<*>?,
    @JvmField val contact: UserProfile?,
    @JvmField val myId: String?,
    @JvmField val expectedToken: String?,
    @JvmField val expectedGen: Long,
    @JvmField val expectedReceiverId: String?
) : View.OnClickListener {
    /**
     * dialogRef is a shared Ref, so its element can be replaced after this listener is built, and the
     * called method then receives the newer value.
     */
    override fun onClick(view: View) {
        ChatActivity.onForwardToOneClick(dialogRef, activity, selectedMessages, contact, myId, expectedToken, expectedGen, expectedReceiverId, view)
    }
}
