package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ForwardPickerRowClickListener(
    @JvmField val chosenTargetIds: LinkedHashSet<*>?,
    @JvmField val contact: UserProfile?,
    @JvmField val etSearch: EditText?,
    @JvmField val listContainer: LinearLayout?,
    @JvmField val candidates: List<*>?,
    @JvmField val tvSelectedNames: TextView?,
    @JvmField val bottomConfirmBar: LinearLayout?,
    @JvmField val activity: ChatActivity?,
    @JvmField val density: Float,
    @JvmField val dialogRef: Ref.ObjectRef<*>?,
    @JvmField val selectedMessages: List<*>?,
    @JvmField val myId: String?,
    @JvmField val expectedToken: String?,
    @JvmField val expectedGen: Long,
    @JvmField val expectedReceiverId: String?
) : View.OnClickListener {
    /**
     * The clicked view goes last, after all fifteen captured values. chosenTargetIds, dialogRef, etSearch and
     * both layouts are shared references whose contents can change before the click.
     */
    override fun onClick(view: View) {
        ChatActivity.onForwardPickerRowClick(chosenTargetIds, contact, etSearch, listContainer, candidates, tvSelectedNames, bottomConfirmBar, activity, density, dialogRef, selectedMessages, myId, expectedToken, expectedGen, expectedReceiverId, view)
    }
}
