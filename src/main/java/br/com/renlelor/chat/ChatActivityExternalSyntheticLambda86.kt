package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

class `ChatActivity$$ExternalSyntheticLambda86`(
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val members: List<*>?,
    @JvmField val profile: UserProfile?,
    @JvmField val name: String?,
    @JvmField val mimeType: String?,
    @JvmField val size: Long,
    @JvmField val url: String?
) : View.OnClickListener {
    /**
     * holder is a shared Ref, so its element can be replaced after this listener is built, and the
     * called method then receives the newer value.
     */
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$e9geuhbpesIwoUqRfYT0qsWqXlk`(holder, activity, members, profile, name, mimeType, size, url, view)
    }
}
