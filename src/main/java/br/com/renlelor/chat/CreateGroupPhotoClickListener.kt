package br.com.renlelor.chat

import kotlin.jvm.internal.Ref

/**
 * Click listener that passes the shared flag, both Ref holders and both callbacks to
 * MainActivity.pickGroupPhoto, with the clicked view last.
 */
class CreateGroupPhotoClickListener(
    val creating: Ref.BooleanRef,
    val avatarMediaId: Ref.ObjectRef<String?>,
    val activity: br.com.renlelor.chat.MainActivity,
    val avatarUrl: Ref.ObjectRef<String?>,
    val onBusyChanged: (Boolean) -> Unit,
    val onPhotoSelected: (String, String) -> Unit,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = br.com.renlelor.chat.MainActivity.pickGroupPhoto(creating, avatarMediaId, activity, avatarUrl, onBusyChanged, onPhotoSelected, view)
}
