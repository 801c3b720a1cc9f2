/*
 * Forwards a click on the group-profile save control to ChatActivity.onSaveGroupProfileClick,
 * passing every captured value plus the clicked view.
 */
package br.com.renlelor.chat

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The Ref fields are shared boxes, so the handler reads their contents at click time, not at
 * construction.
 */
class SaveGroupProfileClickListener(
    @JvmField val savingRef: Ref.BooleanRef?,
    @JvmField val photoBusyRef: Ref.BooleanRef?,
    @JvmField val activity: ChatActivity?,
    @JvmField val etName: EditText?,
    @JvmField val etDesc: EditText?,
    @JvmField val pendingAvatarMediaId: Ref.ObjectRef<*>?,
    @JvmField val currentPreviewAvatarUrl: Ref.ObjectRef<*>?,
    @JvmField val groupProfile: GroupProfile?,
    @JvmField val serverUrl: String?,
    @JvmField val refreshEditorState: Ref.ObjectRef<*>?,
    @JvmField val onDone: Function0<*>?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments follow constructor order with the view last; adjacent parameters share types,
        // so this order must match the target's parameters one for one.
        ChatActivity.onSaveGroupProfileClick(savingRef, photoBusyRef, activity, etName, etDesc, pendingAvatarMediaId, currentPreviewAvatarUrl, groupProfile, serverUrl, refreshEditorState, onDone, view)
    }
}
