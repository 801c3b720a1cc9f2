package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class AddGroupMembersConfirmClickListener(
    @JvmField val etCodeOrId: EditText?,
    @JvmField val selectedIds: LinkedHashSet<*>?,
    @JvmField val availableContacts: List<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val dialogRoot: LinearLayout?,
    @JvmField val dialogRef: Ref.ObjectRef<*>?,
    @JvmField val serverUrl: String?,
    @JvmField val groupProfile: GroupProfile?,
    @JvmField val onDone: Function0<*>?
) : View.OnClickListener {
    /**
     * The EditText, LinearLayout and selectedIds set are held by reference, so their state can change
     * between building this listener and the click.
     */
    override fun onClick(view: View) {
        ChatActivity.onAddGroupMembersConfirmClick(etCodeOrId, selectedIds, availableContacts, activity, dialogRoot, dialogRef, serverUrl, groupProfile, onDone, view)
    }
}
