package br.com.renlelor.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Aplica a foto selecionada (ou a remoção dela) na prévia do editor de grupo.

internal class PhotoSelectedCallback(
    private val pendingAvatarMediaId: Ref.ObjectRef<String?>,
    private val currentPreviewAvatarUrl: Ref.ObjectRef<String?>,
    private val activity: ChatActivity,
    private val tvEditAvatar: TextView,
    private val tvPhotoLabel: TextView
) : (String, String) -> Unit {
    override fun invoke(mediaId: String, avatarUrl: String) {
        // These refs are shared with the JSON provider, which reads them when the profile is
        // saved.
        pendingAvatarMediaId.element = mediaId
        currentPreviewAvatarUrl.element = avatarUrl
        // An empty URL means the photo was removed. The preview then falls back to the group emoji
        // on a green oval.
        if (avatarUrl.isNotEmpty()) {
            ProfileAndContactsHelper.bindAvatarToView(activity, tvEditAvatar, avatarUrl, false)
            tvPhotoLabel.text = "✅ Nova foto selecionada\nToque em Salvar para aplicar"
        } else {
            tvEditAvatar.text = "👥"
            tvEditAvatar.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#00A884"))
            }
            tvPhotoLabel.text = "🗑️ Foto removida\nToque em Salvar para confirmar"
        }
    }
}
