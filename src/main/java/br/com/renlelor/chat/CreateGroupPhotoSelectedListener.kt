package br.com.renlelor.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CreateGroupPhotoSelectedListener(
  private val selectedGroupAvatarMediaId: Ref.ObjectRef<String?>,
  private val selectedGroupAvatarUrl: Ref.ObjectRef<String?>,
  private val activity: br.com.renlelor.chat.MainActivity,
  private val tvGroupAvatarBadge: TextView,
  private val tvChangeGroupPhotoHint: TextView,
) : (String, String) -> Unit {
  /**
   * Both values are always stored as given. An empty URL puts back the camera placeholder on its
   * plain oval, clears the badge tag and sets the hint to "Foto".
   */
  override fun invoke(mediaId: String, mediaUrl: String) {
    selectedGroupAvatarMediaId.element = mediaId
    selectedGroupAvatarUrl.element = mediaUrl
    if (mediaUrl.isNotEmpty()) {
      ProfileAndContactsHelper.bindAvatarToView(activity, tvGroupAvatarBadge, mediaUrl, false)
      tvChangeGroupPhotoHint.setText("Trocar")
    } else {
      tvGroupAvatarBadge.setTag("")
      tvGroupAvatarBadge.setText("📷")
      tvGroupAvatarBadge.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#2A3942")) }
      tvChangeGroupPhotoHint.setText("Foto")
    }
  }
}
