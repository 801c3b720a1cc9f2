package br.com.renlelor.chat

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * selected is a mutable set shared by reference, so additions made before the click are visible to
 * the called method.
 */
class `ChatActivity$$ExternalSyntheticLambda189`(
    @JvmField val names: List<*>?,
    @JvmField val holder: Ref.ObjectRef<*>?,
    @JvmField val activity: ChatActivity?,
    @JvmField val members: List<*>?,
    @JvmField val name: String?,
    @JvmField val mimeType: String?,
    @JvmField val size: Long,
    @JvmField val url: String?,
    @JvmField val selected: LinkedHashSet<*>?
) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.`$r8$lambda$yHxUoK_FozxLJwD2GhkdREb0I_k`(names, holder, activity, members, name, mimeType, size, url, selected, view)
    }
}
