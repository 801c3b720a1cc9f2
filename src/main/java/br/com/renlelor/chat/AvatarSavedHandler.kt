/*
 * Acts as a two-string callback that stores a saved avatar's media id and URL in the shared Ref
 * holders, binds the URL to the preview view, then calls onSaved.
 */
package br.com.renlelor.chat

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Ao receber o novo avatar, guarda id/URL, atualiza o preview e chama [onSaved]. */
class AvatarSavedHandler(
    private val currentAvatarMediaId: Ref.ObjectRef<String>,
    private val currentAvatarUrl: Ref.ObjectRef<String>,
    private val activity: Activity,
    private val tvAvatarPreview: TextView,
    private val onSaved: () -> Unit
) : (String, String) -> Unit {

    override fun invoke(mediaId: String, mediaUrl: String) {
        currentAvatarMediaId.element = mediaId
        currentAvatarUrl.element = mediaUrl
        // The holders are updated before binding and notifying, so onSaved already sees the new id
        // and URL.
        ProfileAndContactsHelper.bindAvatarToView(activity, tvAvatarPreview, mediaUrl, true)
        onSaved()
    }
}
