package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class GroupPhotoClickListener(
    @JvmField val savingRef: Ref.BooleanRef?,
    @JvmField val photoBusyRef: Ref.BooleanRef?,
    @JvmField val activity: ChatActivity?,
    @JvmField val currentPreviewAvatarUrl: Ref.ObjectRef<*>?,
    @JvmField val onBusyChanged: Function1<*, *>?,
    @JvmField val onPhotoSelected: Function2<*, *, *>?
) : View.OnClickListener {
    /**
     * savingRef and photoBusyRef are shared boolean boxes, so a flag set by the callee is seen by other
     * holders of those Refs.
     */
    override fun onClick(view: View) {
        ChatActivity.onGroupPhotoClick(savingRef, photoBusyRef, activity, currentPreviewAvatarUrl, onBusyChanged, onPhotoSelected, view)
    }
}
