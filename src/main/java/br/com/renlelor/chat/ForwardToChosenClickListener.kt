package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * chosenTargetIds is a mutable set shared by reference, so additions made before the click are visible to
 * the called method.
 */
class ForwardToChosenClickListener(
    @JvmField val selectedMessages: List<*>?,
    @JvmField val dialogRef: Ref.ObjectRef<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val candidates: List<*>?,
    @JvmField val myId: String?,
    @JvmField val expectedToken: String?,
    @JvmField val expectedGen: Long,
    @JvmField val expectedReceiverId: String?,
    @JvmField val chosenTargetIds: LinkedHashSet<*>?
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.onForwardToChosenClick(selectedMessages, dialogRef, activity, candidates, myId, expectedToken, expectedGen, expectedReceiverId, chosenTargetIds, view)
    }
}
